/*
 * Shows a fixed-size popup menu with six actions for a list item, and each row forwards its tap to
 * one method of the PopuWindowMenuClickListener set through setListener. The listener must be set
 * before the popup is shown, because every click handler calls it directly. The code here doesn't
 * dismiss the popup after a tap.
 */
package com.gardevik.field365.module.bg.frag;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.gardevik.field365.R;

public class BGListItemMenuPopuWindow extends PopupWindow {
    private PopuWindowMenuClickListener mListener;

    public BGListItemMenuPopuWindow(Context context) {
        super();
        View view = initView(context);
        setContentView(view);
        // The size is in pixels, 400 wide and 550 tall, and showAsDropDown's x offset is tied to
        // the 400 width.
        setWidth(400);
        setHeight(550);
        setFocusable(true);
        setOutsideTouchable(true);

        // With a background set, this focusable, outside-touchable popup closes on a touch outside
        // it or on the back key.
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void setListener(PopuWindowMenuClickListener listener) {
        this.mListener = listener;
    }

    public interface PopuWindowMenuClickListener {

        void setReminder();

        void editName();

        void relation();

        void delete();

        void upload();

        void download();
    }

    private View initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the popup window itself holds the content view.
        View view = inflater.inflate(R.layout.bg_frag_list_item_menu_bar, null);

        LinearLayout layout_reminder = (LinearLayout) view
                .findViewById(R.id.bg_frag_list_item_menu_bar_remind_layout);
        layout_reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.setReminder();
            }
        });

        LinearLayout layout_edit = (LinearLayout) view
                .findViewById(R.id.bg_frag_list_item_menu_bar_edit_layout);
        layout_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.editName();
            }
        });

        LinearLayout layout_relation = (LinearLayout) view
                .findViewById(R.id.bg_frag_list_item_menu_bar_relation_layout);
        layout_relation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.relation();
            }
        });

        LinearLayout layout_delete = (LinearLayout) view
                .findViewById(R.id.bg_frag_list_item_menu_bar_delete_layout);
        layout_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.delete();
            }
        });

        LinearLayout layout_upload = (LinearLayout) view
                .findViewById(R.id.bg_frag_list_item_menu_bar_upload_layout);
        layout_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.upload();
            }
        });

        LinearLayout layout_download = (LinearLayout) view
                .findViewById(R.id.bg_frag_list_item_menu_bar_download_layout);
        layout_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.download();
            }
        });
        return view;
    }

    @Override
    public void showAsDropDown(View anchor) {
        // By default the popup hangs below the anchor with their left edges aligned; an x shift of
        // -400, the popup's width, puts its right edge at the anchor's left edge, and a y shift of
        // minus the anchor's height lifts its top level with the anchor's top.
        int xoff = -400;
        int yoff = -anchor.getHeight();
        super.showAsDropDown(anchor, xoff, yoff);
    }
}
