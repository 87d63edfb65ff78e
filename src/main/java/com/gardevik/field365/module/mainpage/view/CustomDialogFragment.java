/*
 * A dialog fragment that shows a download-bar layout holding a message, a start button and a
 * cancel button, and reports button taps to a listener. The constructor inflates that view and
 * wires both buttons to this class. setBtnText and updateText can therefore change its text before
 * or after the dialog is shown. onCreateDialog then places that same view into an AlertDialog with
 * the given title.
 */
package com.gardevik.field365.module.mainpage.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.field365.R;

import java.util.Map;

@SuppressLint("ValidFragment")
public class CustomDialogFragment extends DialogFragment implements View.OnClickListener{
	private LayoutInflater inflater;
	private String title;
	private Map<String, DialogInterface.OnClickListener> map;
	private View mView;
	private LinearLayout mDownloadBtn;
	private LinearLayout mCancleBtn;
	private TextView mBtnText;
	private TextView mText;
	
	private ICustomDialogFragmentClickListener mListener;

	/**
	 * The view is built here rather than in onCreateDialog, so the text setters work on a dialog
	 * that has not been shown yet.
	 */
	public CustomDialogFragment(String title, Context context){
		super();
		this.title = title;
		inflater = LayoutInflater.from(context);
		mView = inflater.inflate(R.layout.file_frag_folder_download_bar, null);
		mText = (TextView) mView.findViewById(R.id.file_frag_folder_download_bar_text);
		mBtnText = (TextView) mView.findViewById(R.id.file_frag_folder_download_bar_btn_text);
		mDownloadBtn = (LinearLayout) mView.findViewById(R.id.file_frag_folder_download_bar_btn_download);
		// Default label for the start button; setBtnText replaces it.
		mBtnText.setText("开始下载");
		mDownloadBtn.setOnClickListener(this);
		mText =  (TextView) mView.findViewById(R.id.file_frag_folder_download_bar_text);
		mCancleBtn = (LinearLayout) mView.findViewById(R.id.file_frag_folder_download_bar_btn_cancle);
		mCancleBtn.setOnClickListener(this);
	}
	
	/**
	 * A null label keeps the current text.
	 */
	public void setBtnText(String btnText){
		if (btnText!=null) {
			mBtnText.setText(btnText);
		}
	}
	
	public void setListener(ICustomDialogFragmentClickListener listener){
		this.mListener = listener;
	}
	
	public interface ICustomDialogFragmentClickListener{
		/**
		 * 下载
		 */
		public void ok();
		/**
		 * 取消
		 */
		public void cancle();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder
				.setView(mView)
				.setTitle(title)
				.create();
	}
	
	/**
	 * 更新弹出框内容
	 * @param text
	 */
	public void updateText(String text) {
		// The text view is found in the constructor, so this only skips the update if that lookup
		// returned null.
		if (mText!=null) {
			mText.setText(text);
		}
	}
	/**
	 * Taps are ignored until setListener has been called. The start button maps to ok and the
	 * cancel button to cancle; any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (mListener!=null) {
			int id= v.getId();
			switch (id) {
			case R.id.file_frag_folder_download_bar_btn_download:
				mListener.ok();
				break;
			case R.id.file_frag_folder_download_bar_btn_cancle:
				mListener.cancle();
				break;
			default:
				break;
			}
		}
	}

}
