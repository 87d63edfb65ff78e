/*
 * Supplies the pages of a FragmentPagerAdapter and passes page events to them. The constructor
 * builds the three page fragments once and gives each the same main-activity listener. getItem
 * hands back those same instances rather than creating new ones. Each IPagerAdapterInterface event
 * (back press, background load, UI update, refresh, network load) is passed to every page that
 * implements IFragViewInterface, in array order.
 */
package com.gardevik.field365.module.mainpage.data;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.gardevik.field365.module.bg.frag.BGFragment;
import com.gardevik.field365.module.mainpage.IFragViewInterface;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.IPagerAdapterInterface;
import com.gardevik.field365.module.recently.frag.RecentlyFragment;
import com.gardevik.field365.module.tuku.frag.FilesFragment;

public class ContentPagerAdapter extends FragmentPagerAdapter implements IPagerAdapterInterface{
	private IMainActivityViewInterface listener;
	private Fragment[] fragments;
	
	public ContentPagerAdapter(FragmentManager fm, IMainActivityViewInterface barListener) {
		super(fm);
		this.listener = barListener;
		// The array index is the page position: 0 is FilesFragment, 1 is BGFragment and 2 is
		// RecentlyFragment. Reordering these lines reorders the pages.
		fragments = new Fragment[3];
		fragments[0] = new FilesFragment(this.listener);
		fragments[1] = new BGFragment(this.listener);
		fragments[2] = new RecentlyFragment(this.listener);
	}
	
	@Override
	public Fragment getItem(int position) {
		// There is no range check, so a position outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public boolean onBackPressed() {
		// The first page in array order whose onBackPressed returns true consumes the press. After
		// that, result stays true and later pages are not asked. With no consumer the method
		// returns false.
		boolean result = false;
		for(Fragment fragment : fragments){
			if(fragment instanceof IFragViewInterface){
				IFragViewInterface temp = (IFragViewInterface)fragment;
				if(temp != null){
					if(!result){
						if(!(temp.onBackPressed())){
							result = false;
						}else{
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onBackLoadData() {
		// Every page is told, whether or not it is the one on screen.
		for(Fragment fragment : fragments){
			if(fragment instanceof IFragViewInterface){
				IFragViewInterface temp = (IFragViewInterface)fragment;
				if(temp != null){
					temp.onBackLoadData();
				}
			}
		}
	}

	@Override
	public void onUpdateUI() {
		for(Fragment fragment : fragments){
			if(fragment instanceof IFragViewInterface){
				IFragViewInterface temp = (IFragViewInterface)fragment;
				if(temp != null){
					temp.onUpdateUI();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		for(Fragment fragment : fragments){
			if(fragment instanceof IFragViewInterface){
				IFragViewInterface temp = (IFragViewInterface)fragment;
				if(temp != null){
					temp.onRefresh();
				}
			}
		}
	}

	@Override
	public void onLoadNetData() {
		for(Fragment fragment : fragments){
			if(fragment instanceof IFragViewInterface){
				IFragViewInterface temp = (IFragViewInterface)fragment;
				if(temp != null){
					temp.onLoadNetData();
				}
			}
		}
	}
}
