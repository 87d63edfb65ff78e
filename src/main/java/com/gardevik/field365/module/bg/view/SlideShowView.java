/*
 * Builds a swipeable album for one BG item, with one MyImageView page and one dot per picture in a
 * ViewPager. initData runs initUI, which creates every page and sorts pictures into full-image and
 * thumbnail download queues by their stored state and whether the files exist. It then queues OSS
 * downloads, asks TukuHelper to confirm the network before starting them, and attaches the pager
 * adapter and page listener. When downloads finish, the item is marked downloaded only if no
 * stored picture or thumbnail is still UNDOWNLOAD, and a RefreshEvent is posted.
 */
package com.gardevik.field365.module.bg.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.evententity.RefreshEvent;
import com.gardevik.field365.module.bg.ICallback;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BgStateEnum;
import com.gardevik.field365.module.bg.oss.OssDownload;
import com.gardevik.field365.module.bg.service.BGService;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.utils.ImageUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

/**
 * 自定义电子相册展示空间
 * 
 */
public class SlideShowView extends FrameLayout {
	private Context context;
	// 轮播图集合
	private List<MyImageView> imageViewsList;
	// 小圆点集合
	private List<View> dotViewsList;

	private IHideTitle ht;
	
	private ViewPager viewPager;
	/**
	 * Maps each fileKey to its page, so download callbacks can find the page to update; with a
	 * duplicate fileKey only the last page is kept.
	 */
	private Map<String, MyImageView> picViewMap;
	/**
	 * Both queues are replaced and refilled by pics2MyInageView and createImage, and initUI reads
	 * them right after.
	 */
	private List<BGItemPic> downloadList = new ArrayList<BGItemPic>();
	private List<BGItemPic> downloadThumbList = new ArrayList<BGItemPic>();

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void initData(Activity showPicActivity, final BGItem item, IHideTitle ht) {
		imageViewsList = new ArrayList<MyImageView>();
		dotViewsList = new ArrayList<View>();
		this.ht = ht;

		// 初始化UI
		initUI(showPicActivity, item);
	}

	private void initUI(final Activity showPicActivity, final BGItem item) {
		// An item with no pictures leaves this view empty, because no layout is inflated and the
		// pager is never set up.
		if (item.pics == null || item.pics.size() == 0)
			return;

		// This must run before the loops below, since it fills downloadList, downloadThumbList and
		// picViewMap.
		pics2MyInageView(item);

		// 下载图片
		for (final BGItemPic pic : downloadList) {
			final MyImageView img = picViewMap.get(pic.fileKey);
			OssDownload.addDownload(pic.fileKey, new GetBytesCallback() {

				@Override
				public void onProgress(String objectKey, int byteCount, int totalSize) {
					// Example: 512 of 2048 bytes gives 0.25 * 100 = 25 percent; the float division
					// keeps the fraction from truncating to 0.
					int percent = (int) ((byteCount / (float) totalSize) * 100);
					img.setProgress(percent);
				}

				@Override
				public void onFailure(String objectKey, OSSException ossException) {
					img.setSuccess(false, false);
					// Failure records UNDOWNLOAD both in the store, with the false flag for the
					// full image, and on the object; the completion check below reads the store.
					BGService.updateBGItemPicState(pic.fileKey, BgStateEnum.UNDOWNLOAD, false);
					pic.bgState = BgStateEnum.UNDOWNLOAD;
				}

				@Override
				public void onSuccess(String objectKey, byte[] data) {
					LogUtils.e("[onSuccess] - " + objectKey + " download success!");

					// The state is written before the bytes are saved to pic.getPath(), and the
					// page then shows a 270x480 scaled decode of that file.
					BGService.updateBGItemPicState(pic.fileKey, BgStateEnum.DOWNLOAD, false);
					pic.bgState = BgStateEnum.DOWNLOAD;

					ImageUtils.saveFile(data, pic.getPath());

					img.setSuccess(true, false);
					img.setImg(ImageUtils.getSmallBitmap(pic.getPath(), 270, 480));
				}
			});
		}

		// 下载图片缩略图
		for (final BGItemPic pic : downloadThumbList) {
			// A thumbnail is only saved and marked on success, so a failed one stays UNDOWNLOAD in
			// the store and makes the completion check report failure.
			OssDownload.addDownload(pic.getThumbFileKey(),
					new GetBytesCallback() {

						@Override
						public void onProgress(String objectKey, int byteCount, int totalSize) { }

						@Override
						public void onFailure(String objectKey,
								OSSException ossException) {
						}

						@Override
						public void onSuccess(String objectKey,
								byte[] data) {
							LogUtils.d("[onSuccess] - " + objectKey + " upload success!");
							
							ImageUtils.saveFile(data, pic.getThumbPath());
							
							// This class passes true for thumbnail state and false for the full
							// image.
							BGService.updateBGItemPicState(pic.fileKey, BgStateEnum.DOWNLOAD, true);
							pic.thumbBgState = BgStateEnum.DOWNLOAD;
						}
					});
		}

		// 调用下载
		if (downloadList.size() > 0 || downloadThumbList.size() > 0) {
			// The network check and completion callback only happen when something is queued.
			TukuHelper.validateNet2(context, new TukuHelper.ICallback() {

				@Override
				public void ok() {
					OssDownload.start(new ICallback() {

						@Override
						public void doCallback(
								Object obj) {

							// 所有图片下载完毕后重新更新主表状态
							boolean allDownloaded = true;
							// Reloading the pictures from BGService lets the check see the states
							// written by the callbacks above; one UNDOWNLOAD full image or
							// thumbnail is enough to report failure.
							List<BGItemPic> pics = BGService.getAllBgItemPic(item.strId);
							for (BGItemPic pic : pics) {
								if (pic.bgState == BgStateEnum.UNDOWNLOAD) {
									allDownloaded = false;
									break;
								}
								if (pic.thumbBgState == BgStateEnum.UNDOWNLOAD) {
									allDownloaded = false;
									break;
								}
							}
							if (allDownloaded) {

								BGService.updateBgItemState(item.strId, BgStateEnum.DOWNLOAD);

								Toast.makeText(MyApplication.getInstance(), "下载完成",
										Toast.LENGTH_SHORT).show();
								
								// 通知更新界面
								EventBus.getDefault().post(new RefreshEvent(), "BG");
							} else {
								Toast.makeText(MyApplication.getInstance(), "下载失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@Override
				public void no() {
					// Declining the network check drops the queued downloads, and those pages keep
					// the placeholder logo.
					OssDownload.clearDownload();
				}
			});
		}

		// 设置适配器
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setFocusable(true);
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		// Dot 0 starts with the drawable that onPageSelected gives the current page, since the
		// pager opens at page 0.
		for (int i = 0; i < dotViewsList.size(); i++) {
			if (i == 0)
				dotViewsList.get(0).setBackgroundResource(
						R.drawable.tuitional_carousel_btn);
			else
				dotViewsList.get(i).setBackgroundResource(
						R.drawable.tuitional_carousel_active_btn);
		}
	}

	private void pics2MyInageView(final BGItem item) {
		// 小圆点的容器
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		// The inflate above attaches the slideshow layout to this FrameLayout, so findViewById
		// here and in initUI finds the dot row and the pager.
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		dotLayout.removeAllViews();

		// The lists are replaced rather than cleared, so each call starts from empty queues.
		imageViewsList = new ArrayList<MyImageView>();
		picViewMap = new HashMap<String, MyImageView>();
		dotViewsList = new ArrayList<View>();
		downloadList = new ArrayList<BGItemPic>();
		downloadThumbList = new ArrayList<BGItemPic>();
		
		for (BGItemPic  pic: item.pics) {
			MyImageView view = createImage(pic);
			picViewMap.put(pic.fileKey, view);
			imageViewsList.add(view);
			// 添加小点
			ImageView dotView = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 4;
			params.rightMargin = 4;
			dotViewsList.add(dotView);
			dotLayout.addView(dotView, params);
		}
	}

	private MyImageView createImage(final BGItemPic pic) {
		// Any state other than UNDOWNLOAD counts as downloaded, but the file on disk is still
		// checked below.
		boolean fileState = pic.bgState != BgStateEnum.UNDOWNLOAD;

		MyImageView img = new MyImageView(context, false, ht);
		// The placeholder logo shows until a local or downloaded bitmap replaces it.
		img.setImg(BitmapFactory.decodeResource(getResources(),
				R.drawable.login_img_logo));
		
		if (fileState) {
			// 从本地读取
			if (new File(pic.getPath()).exists()) {
				img.setImg(ImageUtils.getSmallBitmap(pic.getPath(), 270, 480));
			} else {
				// A picture marked downloaded whose file is missing is queued again and reset to
				// UNDOWNLOAD both in memory and in the store.
				downloadList.add(pic);
				pic.bgState = BgStateEnum.UNDOWNLOAD;
				// 更新为未下载
				BGService.updateBGItemPicState(pic.fileKey,
						BgStateEnum.UNDOWNLOAD, false);
			}
		} else {
			// 从网络下载
			downloadList.add(pic);
		}

		boolean thumbFileState = pic.thumbBgState != BgStateEnum.UNDOWNLOAD;
		// 校验缩略图是否存在
		if (thumbFileState) {
			// A missing thumbnail is set back to UNDOWNLOAD in the store and queued again.
			if (!new File(pic.getThumbPath()).exists()) {
				// 如果本地没有缩略图，需要重新下载
				BGService.updateBGItemPicState(pic.fileKey,
						BgStateEnum.UNDOWNLOAD, true);
				downloadThumbList.add(pic);
			}
		} else {
			downloadThumbList.add(pic);
		}

		// 设置tag为pic对象
		img.setTag(pic);
		
		return img;
	}

	/**
	 * Pages are the prebuilt MyImageViews, and each view is also its own key object, which
	 * isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViewsList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			MyImageView imageView = imageViewsList.get(position);
			((ViewPager) container).addView(imageView);

			return imageViewsList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-create its pages whenever the adapter
			// reports a data change.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return imageViewsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * This is true once the last scroll went through settling; reaching idle straight from
		 * dragging leaves it false, which triggers the wrap-around.
		 */
		boolean isAutoPlay = false;

		/**
		 * Wrap-around paging: when the pager goes idle without settling, a drag past the last page
		 * jumps to the first, and a drag past the first jumps to the last.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
				isAutoPlay = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
				isAutoPlay = true;
				break;
			case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕
				// 当前为最后一张，此时从右向左滑，则切换到第一张
				if (viewPager.getCurrentItem() == viewPager.getAdapter()
						.getCount() - 1 && !isAutoPlay) {
					viewPager.setCurrentItem(0);
				}
				// 当前为第一张，此时从左向右滑，则切换到最后一张
				else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Example: with 3 pages, selecting page 1 gives dot 1 the current-page drawable and
			// dots 0 and 2 the other one, and only page 1's image is reset.
			for (int i = 0; i < dotViewsList.size(); i++) {
				if (i == pos) {
					dotViewsList.get(pos)
							.setBackgroundResource(R.drawable.tuitional_carousel_btn);
					imageViewsList.get(pos).reset();
				} else {
					dotViewsList.get(i)
							.setBackgroundResource(R.drawable.tuitional_carousel_active_btn);
				}
			}
		}
	}

}
