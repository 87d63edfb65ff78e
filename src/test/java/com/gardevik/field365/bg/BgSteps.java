package com.gardevik.field365.bg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.recently.service.RecentlyService;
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

    /** Taps a button of the top bar the main screen shows while rows are checked. */
    static void bar(MainFragmentActivity p, int button) {
        p.findViewById(button).performClick();
    }

    static boolean barShown(MainFragmentActivity p) {
        return p.barIsShow();
    }

    static void signIn(Host host, String mobile, String password) {
        Activity a = host.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
        ((TextView) a.findViewById(R.id.login_nametext)).setText(mobile);
        ((TextView) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
    }

    /** The change records page (tab 变更) of the main screen, once its rows are shown. */
    static MainFragmentActivity openPage(Host host) {
        MainFragmentActivity p = (MainFragmentActivity) host.top();
        p.findViewById(R.id.main_tab_bg).performClick();
        host.waitFor(() -> rows(p).size() > 0);
        return p;
    }

    static ListView list(MainFragmentActivity p) {
        return ((PullToRefreshListView) p.findViewById(R.id.bg_frag_main_list)).getRefreshableView();
    }

    /** The shown rows as "name|date · remark", laid out as a phone shows them. */
    static List<String> rows(MainFragmentActivity p) {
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

    static View row(MainFragmentActivity p, String name) {
        ListView lv = list(p);
        rows(p);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.log_frag_list_item_filename);
            if (t != null && name.contentEquals(t.getText())) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(p));
    }

    static BGItem item(MainFragmentActivity p, String name) {
        ListView lv = list(p);
        for (int i = 0; i < lv.getCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            if (o instanceof BGItem && name.equals(((BGItem) o).bgName)) return (BGItem) o;
        }
        throw new AssertionError("no record " + name);
    }

    /** Taps a row as the user does. */
    static void open(MainFragmentActivity p, String name) {
        View row = row(p, name);
        ListView lv = list(p);
        lv.performItemClick(row, lv.getPositionForView(row), 0);
    }

    /** The rows the page counts as checked. */
    static List<BGItem> checked(MainFragmentActivity p) {
        ListView lv = list(p);
        Object adapter = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        return ((com.gardevik.field365.module.bg.frag.BGListItemAdapter) adapter).getCheckList();
    }

    static void check(MainFragmentActivity p, String name) {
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

    /** The record ids on the recent page of project 101. */
    static List<String> recent() {
        List<String> ids = new ArrayList<>();
        for (RecentlyInfo info : RecentlyService.getRecentlyFileList(101)) ids.add(info.extend1);
        return ids;
    }
}
