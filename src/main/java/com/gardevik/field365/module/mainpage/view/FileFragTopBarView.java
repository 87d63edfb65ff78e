/*
 * A top bar for file lists. It inflates its layout into itself, injects the child views through
 * xUtils annotations and forwards button taps to an ITopBarListener. setMode shows or hides the
 * upload, download, edit and reminder buttons together with their divider images for each page
 * mode. The check-all button switches between selecting and deselecting everything, and updateText
 * keeps its label and the mIsCheckAll flag in step.
 */
package com.gardevik.field365.module.mainpage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.field365.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FileFragTopBarView extends FrameLayout{
	/**
	 * Values for setMode. FILE_MODE shows only download, RECENTLY_MODE hides all four optional
	 * buttons and BG_MODE shows all four. Any other value leaves visibility unchanged.
	 */
	public static final int FILE_MODE = 1;
	public static final int RECENTLY_MODE = 2;
	
	public static final int BG_MODE = 3;
	
	//相关view start
	@ViewInject(value=R.id.file_frag_bar_btn_upload_layout)
	private LinearLayout uploadLayout;
	@ViewInject(value=R.id.file_frag_bar_line_img_upload)
	private ImageView lineImg_upload;
	
	@ViewInject(value=R.id.file_frag_bar_btn_download_layout)
	private LinearLayout	downloadLayout;
	@ViewInject(value=R.id.file_frag_bar_line_img_download)
	private ImageView lineImg_download;
	
	@ViewInject(value=R.id.file_frag_bar_btn_edit_layout)
	private LinearLayout editLayout;
	@ViewInject(value=R.id.file_frag_bar_line_img_edit)
	private ImageView lineImg_edit;
	
	@ViewInject(value=R.id.file_frag_bar_btn_reminder_layout)
	private LinearLayout reminderLayout;
	@ViewInject(value=R.id.file_frag_bar_line_img_reminder)
	private ImageView lineImg_reminder;
	
	@ViewInject(value=R.id.file_frag_bar_line_img_delete)
	private ImageView lineImg_delete;
	
	@ViewInject(value=R.id.file_frag_bar_btn_checkall_text)
	private TextView checkAllTextView;
	@ViewInject(value=R.id.file_frag_bar_line_img_checkall)
	private ImageView lineImg_checkall;
	//相关view end
	
	private boolean mIsCheckAll=true;
	
	
	
	public FileFragTopBarView(Context context) {
		this(context,null);
	}
	
	public FileFragTopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor, inflation and injection are skipped, so the injected fields stay
		// null there and setMode or updateText would fail if called.
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	private ITopBarListener listener;
	
	public void setListener(ITopBarListener listener) {
		this.listener = listener;
	}
	
	public ITopBarListener getListener() {
		return listener;
	}
	
	private void init(Context context) {
		// Passing this as root attaches the layout to this FrameLayout and returns this view, so
		// injection resolves ids among the bar's own children.
		View v = inflate(context, R.layout.file_frag_top_bar, this);
		ViewUtils.inject(this, v);
	}

	/**
	 * 设置上传下载编辑按钮是否显现
	 * @param mode
	 */
	public void setMode(int mode) {
		//文件页模式
		if (mode==FILE_MODE) {
			//下载
			downloadLayout.setVisibility(View.VISIBLE);
			lineImg_download.setVisibility(View.VISIBLE);
			//上传
			uploadLayout.setVisibility(View.GONE);
			lineImg_upload.setVisibility(View.GONE);
			//编辑
			editLayout.setVisibility(View.GONE);
			lineImg_edit.setVisibility(View.GONE);
			//提醒
			reminderLayout.setVisibility(View.GONE);
			lineImg_reminder.setVisibility(View.GONE);
		}else if (mode == RECENTLY_MODE) {
			//下载
			downloadLayout.setVisibility(View.GONE);
			lineImg_download.setVisibility(View.GONE);
			//上传
			uploadLayout.setVisibility(View.GONE);
			lineImg_upload.setVisibility(View.GONE);
			//上传
			uploadLayout.setVisibility(View.GONE);
			lineImg_upload.setVisibility(View.GONE);
			//编辑
			editLayout.setVisibility(View.GONE);
			lineImg_edit.setVisibility(View.GONE);
			//提醒
			reminderLayout.setVisibility(View.GONE);
			lineImg_reminder.setVisibility(View.GONE);
		}else if (mode == BG_MODE) {
			//下载
			downloadLayout.setVisibility(View.VISIBLE);
			lineImg_download.setVisibility(View.VISIBLE);
			//上传
			uploadLayout.setVisibility(View.VISIBLE);
			lineImg_upload.setVisibility(View.VISIBLE);
			//上传
			uploadLayout.setVisibility(View.VISIBLE);
			lineImg_upload.setVisibility(View.VISIBLE);
			//编辑
			editLayout.setVisibility(View.VISIBLE);
			lineImg_edit.setVisibility(View.VISIBLE);
			//提醒
			reminderLayout.setVisibility(View.VISIBLE);
			lineImg_reminder.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * true shows the select-all label and makes the next check-all tap select everything. false
	 * shows the deselect label and makes the next tap clear the selection.
	 */
	public void updateText(boolean isCheckAll) {
		if (isCheckAll) {
			checkAllTextView.setText(R.string.file_frag_bar_btn_checkall);
			mIsCheckAll = true;
		}else {
			checkAllTextView.setText(R.string.file_frag_bar_btn_checkall_no);
			mIsCheckAll = false;
		}
	}
	
	
	/**
	 * xUtils binds this to the seven listed ids. Taps are dropped while no listener is set.
	 * Delete, cancel and check-all have no visibility control in setMode.
	 */
	@OnClick(value={R.id.file_frag_bar_btn_upload_layout,
					R.id.file_frag_bar_btn_download_layout,
					R.id.file_frag_bar_btn_edit_layout,
					R.id.file_frag_bar_btn_checkall_layout,
					R.id.file_frag_bar_btn_cancle_layout,
					R.id.file_frag_bar_btn_delete_layout,
					R.id.file_frag_bar_btn_reminder_layout})
	public void onClick(View v) {
		if (listener!=null) {
			int id = v.getId();
			switch (id) {
			case R.id.file_frag_bar_btn_upload_layout:
				listener.upload();
				break;
			case R.id.file_frag_bar_btn_download_layout:
				listener.dowload();
				break;
			case R.id.file_frag_bar_btn_delete_layout:
				listener.delete();
				break;
			case R.id.file_frag_bar_btn_edit_layout:
				listener.edit();
				break;
			case R.id.file_frag_bar_btn_checkall_layout:
				// Example: with mIsCheckAll true, a tap calls checkAll(true) and switches the
				// label to deselect. The next tap calls checkAll(false), restores the select-all
				// label and then also fires cancle.
				if (mIsCheckAll) {
					listener.checkAll(true);
					updateText(false);
				}else {
					listener.checkAll(false);
					updateText(true);
					listener.cancle();
				}
				break;
			case R.id.file_frag_bar_btn_cancle_layout:
				listener.cancle();
				// The flag set here is overwritten to true by updateText(true) on the next line,
				// so after cancel the next check-all tap selects everything.
				mIsCheckAll = false;
				updateText(true);
				break;
			case R.id.file_frag_bar_btn_reminder_layout:
				listener.remind();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * One callback per bar button. checkAll receives the new selection state, and cancle also
	 * fires when check-all is used to deselect.
	 */
	public interface ITopBarListener{
		void upload();
		void dowload();
		void edit();
		void delete();
		void remind();
		/**
		 * 全选或取消全选
		 * @param ischeckall true为全选，false为取消全选
		 */
		public void checkAll(boolean ischeckall);
		public void cancle();
	}
	
	/**
	 * Gives empty defaults for five methods but leaves edit and remind abstract, so subclasses
	 * must still implement those two. It is an inner class, so each instance needs an enclosing
	 * FileFragTopBarView.
	 */
	public abstract class AbstractTopBarListener implements ITopBarListener{

		@Override
		public void upload() {
			
		}

		@Override
		public void dowload() {
			
		}

		@Override
		public void delete() {
			
		}

		@Override
		public void checkAll(boolean ischeckall) {
			
		}

		@Override
		public void cancle() {
			
		}
		
	}

}
