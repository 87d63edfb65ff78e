package com.gardevik.field365.bg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.frag.BGFragment;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.gardevik.field365.module.mainpage.view.FileFragTopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Steps the change-record tests share: sign in, show the page, read and check its rows. */
final class BgSteps {
    private BgSteps() {
    }

    /** Hosts the page as the main screen's pager does (page 1, the top bar kept here). */
    public static class PageHost extends FragmentActivity implements IMainActivityViewInterface {
        BGFragment page;
        FileFragTopBarView.ITopBarListener bar;
        boolean barShown;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.bg_show_pic_slideshow);
            setContentView(root);
            page = new BGFragment(this);
            getSupportFragmentManager().beginTransaction().add(root.getId(), page).commit();
            getSupportFragmentManager().executePendingTransactions();
            page.onLoadNetData();
        }

        public int getCurrentIndex() { return 1; }
        public void initTopBarListener(FileFragTopBarView.ITopBarListener l, int index) { bar = l; }
        public void updateCheckAllText(boolean isChecked) { }
        public void cancleTopBar() { }
        public void setCurrentProject() { }
        public Dialog showPrjChangeDialog() { return null; }
        public void closePrjChangeDialog(Dialog dialog) { }
        public void startLoadData() { }
        public void childFragRefresh() { }
        public void downloadFinish() { }
        public void showBar(boolean show) { barShown = show; }
        public boolean barIsShow() { return barShown; }
    }

    static void signIn(Host host, String mobile, String password) {
        Activity a = host.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
        ((TextView) a.findViewById(R.id.login_nametext)).setText(mobile);
        ((TextView) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        host.waitFor(() -> a.isFinishing());
    }

    static PageHost openPage(Host host) {
        PageHost p = (PageHost) host.start(new Intent(RuntimeEnvironment.getApplication(), PageHost.class));
        host.waitFor(() -> rows(p).size() > 0);
        return p;
    }

    static ListView list(PageHost p) {
        return ((PullToRefreshListView) p.findViewById(R.id.bg_frag_main_list)).getRefreshableView();
    }

    /** The shown rows as "name|date · remark", laid out as a phone shows them. */
    static List<String> rows(PageHost p) {
        ListView lv = list(p);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            TextView name = row.findViewById(R.id.log_frag_list_item_filename);
            if (name != null) {
                rows.add(name.getText() + "|" + ((TextView) row.findViewById(R.id.log_frag_list_item_filemsg)).getText());
            }
        }
        return rows;
    }

    static View row(PageHost p, String name) {
        ListView lv = list(p);
        rows(p);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.log_frag_list_item_filename);
            if (t != null && name.contentEquals(t.getText())) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(p));
    }

    static BGItem item(PageHost p, String name) {
        ListView lv = list(p);
        for (int i = 0; i < lv.getCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            if (o instanceof BGItem && name.equals(((BGItem) o).bgName)) return (BGItem) o;
        }
        throw new AssertionError("no record " + name);
    }

    /** Taps a row as the user does. */
    static void open(PageHost p, String name) {
        View row = row(p, name);
        ListView lv = list(p);
        lv.performItemClick(row, lv.getPositionForView(row), 0);
    }

    /** The rows the page counts as checked. */
    static List<BGItem> checked(PageHost p) {
        ListView lv = list(p);
        Object adapter = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        return ((com.gardevik.field365.module.bg.frag.BGListItemAdapter) adapter).getCheckList();
    }

    static void check(PageHost p, String name) {
        row(p, name).findViewById(R.id.log_frag_list_item_check_layout).performClick();
    }

    /** The phone is on Wi-Fi (transfers start without asking). */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Gives the screen that started this one its result, as the phone does when it closes. */
    static void returnResult(Activity from, Activity to, int resultCode) {
        shadowOf(to).receiveResult(from.getIntent(), resultCode, null);
    }

    /** Forgets the toasts shown so far, so the next wait sees a new one. */
    static void newToasts() {
        ShadowToast.reset();
    }

    static void waitForToast(Host host, String text) {
        host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
