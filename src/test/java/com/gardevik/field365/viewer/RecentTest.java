/*
 * Tests the recent list: opened drawings are listed newest first, a row reopens its drawing, and
 * deleting every record needs the confirm dialog. The test opens two versions through the shared
 * steps, switches the main screen to its recent tab and reads the rows through names and row.
 * These helpers look only at laid-out children that hold a filename view. The deletion is checked
 * both on screen and in RecentlyService for the current project.
 */
package com.gardevik.field365.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.module.recently.service.RecentlyService;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static com.gardevik.field365.viewer.ViewerSteps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        StubServer.start().reset();
        signInWithTree(host);
    }

    @Test
    public void openedDrawingsAreListedNewestFirstOpenFromThereAndAreDeletedAfterTheConfirmDialog() throws Exception {
        Activity main = host.top();
        // 1002 is opened last, so the newest-first list is expected to show it ahead of 1003.
        for (long fileId : new long[]{1003, 1002}) {
            openViewer(host, fileId, fileId == 1003 ? 5003 : 5002).finish();
            host.follow();
            // The short sleep keeps the two opens apart in time before the next one starts.
            Thread.sleep(20);
        }
        main.findViewById(R.id.main_tab_recently).performClick();
        PullToRefreshListView list = main.findViewById(R.id.recently_frag_main_list);
        ListView lv = list.getRefreshableView();
        // Rows are filled in asynchronously, so the test waits for both of them before checking
        // the order.
        host.waitFor(() -> names(lv).size() == 2);
        assertEquals(Arrays.asList("一层平面图", "立面图"), names(lv));
        View first = row(lv, 0);
        lv.performItemClick(first, lv.getPositionForView(first), 0);
        host.idle(300);
        assertTrue(host.top() instanceof OpenFileActivity);
        host.top().finish();
        host.follow();

        // Checking one row appears to show the bar whose check-all and delete buttons are clicked
        // next.
        row(lv, 0).findViewById(R.id.log_frag_list_item_check_layout).performClick();
        main.findViewById(R.id.file_frag_bar_btn_checkall_layout).performClick();
        main.findViewById(R.id.file_frag_bar_btn_delete_layout).performClick();
        host.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(host.texts().contains("确定要删除最近使用记录吗？"));
        // Back leaves the confirm dialog up (it closes only by its buttons)
        dialog.onBackPressed();
        host.idle(100);
        assertTrue(dialog.isShowing());
        // The dialog's button with this id confirms the deletion, and the toast shows that it
        // finished.
        dialog.findViewById(R.id.file_frag_folder_download_bar_btn_download).performClick();
        host.waitFor(() -> "删除本地文件成功！".equals(ShadowToast.getTextOfLatestToast()));
        host.idle(300);
        assertEquals(0, names(lv).size());
        assertEquals(0, RecentlyService.getRecentlyFileList(SessionContext.getCurrentPrjId()).size());
    }

    /**
     * Reads the file names of the rows that are currently laid out. Children without a filename
     * view, such as a list header, are skipped.
     */
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.log_frag_list_item_filename);
            if (t != null) {
                names.add(t.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the index-th child that has a filename view, or null. n is incremented only for
     * those children. For example, with children [header, A, B] and index 1, the header is
     * skipped, A makes n 1, and B returns.
     */
    private static View row(ListView lv, int index) {
        int n = 0;
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i).findViewById(R.id.log_frag_list_item_filename) != null && n++ == index) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }
}
