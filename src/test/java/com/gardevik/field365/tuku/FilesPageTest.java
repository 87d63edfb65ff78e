/*
 * Tests the Files page of the main screen: rows built from the stub server's project tree, folder
 * navigation with path crumbs, pull-to-refresh, the selection bar, downloading and deleting
 * folders, and opening a drawing. setUp starts and resets the server, sets the mobile-connect
 * setting to 0, removes every download the DownloadManager lists, and signs in through signIn from
 * MainScreenTest; tearDown finishes the main screen. The row, clickRow and signIn helpers come
 * from that class's static imports. TukuService.findFileTree gives each file's load state and save
 * path.
 */
package com.gardevik.field365.tuku;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.module.download.DownloadManager;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

import static com.gardevik.field365.mainpage.MainScreenTest.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {
    private final Host host = new Host();
    /**
     * The server is started in setUp; main, ptr and list point at the screen and its Files list
     * for the current test.
     */
    private StubServer server;
    private MainFragmentActivity main;
    private PullToRefreshListView ptr;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        AppConfig.setMobileConnect(0);
        // downloads of earlier tests point into their own sandbox folders
        DownloadManager downloads = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
        // A copy of the list is iterated, so removing downloads cannot disturb the walk.
        for (DownloadInfo info : new ArrayList<>(downloads.getDownloadInfoList())) downloads.removeDownload(info);
        main = signIn(host);
        ptr = main.findViewById(R.id.file_frag_main_list);
        list = ptr.getRefreshableView();
    }

    @After
    public void tearDown() {
        main.finish();
        host.idle(100);
    }

    /**
     * Clicks a row by name and idles 100 ms; for a folder this descends, and for a drawing it
     * starts the viewer.
     */
    private void open(String name) {
        clickRow(list, name);
        host.idle(100);
    }

    /**
     * Folder rows and file rows use different check areas, so check() clicks the folder one when
     * it is visible and the thumbnail one otherwise.
     */
    private void check(String name) {
        View r = row(list, name);
        View folder = r.findViewById(R.id.file_frag_list_item_file_default_check_layout);
        (folder.getVisibility() == View.VISIBLE ? folder : r.findViewById(R.id.file_frag_list_item_file_thumble_check_layout)).performClick();
    }

    /**
     * Reads the text of each child of the location bar, in order from the root project.
     */
    private List<String> crumbs() {
        ViewGroup bar = main.findViewById(R.id.file_frag_location_bar_locationlayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) names.add(((TextView) bar.getChildAt(i)).getText().toString());
        return names;
    }

    /**
     * Looks up the file's newest version and returns the File at its save path.
     */
    private static File savedFile(long fileId) {
        return new File(TukuService.findFileTree(fileId).getNewVersion().getSavePath());
    }

    @Test
    public void rowsShowTheTreeFromServerThenFromTheDatabaseWithoutNetwork() {
        // Folder summaries and subfolder rows come from the server tree, and an undownloaded
        // drawing shows no state image.
        assertTrue(host.texts().contains("2024-03-08 · 2.91KB · 2个文件"));
        open("建筑");
        assertTrue(host.texts().contains("2024-03-08 14:00 · 1.13KB · 1个变更"));
        assertEquals(View.GONE, row(list, "一层平面图").findViewById(R.id.file_frag_list_item_file_default_img_state).getVisibility());

        main.finish();
        host.idle(100);
        // The network is cleared after the main screen finishes, so the relaunch has no connection
        // and the tree must come from the database.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity && host.texts().contains("结构"));
    }

    @Test
    public void foldersOpenWithPathCrumbsAndBackGoesUp() {
        open("结构");
        open("基础");
        assertTrue(host.texts().contains("基础平面布置图"));
        assertEquals(List.of("城南商业综合体", "结构", "基础"), crumbs());

        ViewGroup bar = main.findViewById(R.id.file_frag_location_bar_locationlayout);
        // Child 1 is the second crumb; tapping it goes up one level, and back then goes to the
        // root without leaving the screen.
        bar.getChildAt(1).performClick();
        host.idle(100);
        assertTrue(host.texts().contains("基础"));
        assertEquals(List.of("城南商业综合体", "结构"), crumbs());

        main.onBackPressed();
        host.idle(100);
        assertTrue(host.texts().contains("建筑"));
        assertEquals(List.of("城南商业综合体"), crumbs());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pullDownReloadsFromServerAndBackThenLeavesFromRoot() {
        open("建筑");
        // A node with fileId 1007 is added to the first project's tree on the server after the
        // page has loaded, so only a reload can show it.
        State.Node n = new State.Node();
        n.fileId = 1007;
        n.name = "给排水";
        n.time = "2024-03-09 10:00:00";
        server.projectsOf(1).get(0).tree.add(n);

        // A drag from y 20 down to 600 in 40-pixel steps, then a release, triggers the
        // pull-to-refresh; all events share one timestamp.
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        host.waitFor(() -> host.texts().contains("给排水") && !ptr.isRefreshing());
        // The reload returns to the root, so back now finishes the screen.
        assertEquals(List.of("城南商业综合体"), crumbs());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void selectingCountsInTopBarAndCancelOrBackCloses() {
        View bar = main.findViewById(R.id.main_top_bar);
        TextView checkAll = main.findViewById(R.id.file_frag_bar_btn_checkall_text);
        // Checking one of the two root folders shows the bar with the select-all label, and
        // checking the second switches it to the deselect label. Unchecking one and then tapping
        // select-all gives the deselect label again.
        check("建筑");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("全选", checkAll.getText().toString());
        check("结构");
        assertEquals("取消全选", checkAll.getText().toString());
        check("结构");
        main.findViewById(R.id.file_frag_bar_btn_checkall_layout).performClick();
        assertEquals("取消全选", checkAll.getText().toString());
        main.findViewById(R.id.file_frag_bar_btn_cancle_layout).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // While a row is checked, opening a folder only toasts, and back closes the bar instead of
        // leaving.
        check("建筑");
        open("结构");
        assertEquals("请先关闭菜单栏再进行操作", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void downloadingFolderAsksOnMobileThenRowsShowDownloadedAndDeleteRemovesThem() throws Exception {
        check("建筑");
        // With mobile-connect 0 the download asks first. The bar hides as the dialog appears, and
        // confirming downloads both drawings of the folder, 1002 and 1003.
        main.findViewById(R.id.file_frag_bar_btn_download_layout).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.main_top_bar).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> savedFile(1002).exists() && savedFile(1003).exists()
                && TukuService.findFileTree(1003).getLoadType() == BaseFile.LoadType.SUCCESS);
        // The saved bytes for 1002 match the server's a1-v2 content.
        assertArrayEquals(server.fileBytes("a1-v2"), Files.readAllBytes(savedFile(1002).toPath()));
        open("建筑");
        assertEquals(View.VISIBLE, row(list, "立面图").findViewById(R.id.file_frag_list_item_file_default_img_state).getVisibility());

        main.onBackPressed();
        host.idle(100);
        check("建筑");
        main.findViewById(R.id.file_frag_bar_btn_delete_layout).performClick();
        host.idle(100);
        // Delete shows a custom dialog whose confirm button has the id
        // file_frag_folder_download_bar_btn_download; confirming removes the file and sets its
        // state back to UNDOWN.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(host.texts().contains("确定要删除本地文件吗？"));
        dialog.findViewById(R.id.file_frag_folder_download_bar_btn_download).performClick();
        host.waitFor(() -> "删除本地文件成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(savedFile(1002).exists());
        assertEquals(BaseFile.LoadType.UNDOWN, TukuService.findFileTree(1002).getLoadType());
    }

    @Test
    public void mobileDataAllowedDownloadsWithoutAsking() {
        // With mobile-connect 1 no dialog is shown; ShadowAlertDialog.reset() drops any dialog
        // remembered from earlier, so the final null check covers this test alone.
        AppConfig.setMobileConnect(1);
        ShadowAlertDialog.reset();
        check("结构");
        main.findViewById(R.id.file_frag_bar_btn_download_layout).performClick();
        host.waitFor(() -> savedFile(1006).exists() && TukuService.findFileTree(1006).getLoadType() == BaseFile.LoadType.SUCCESS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDownloadStillRunningLeavesTheMarksOfTheRowsThatNowShowOtherItems() throws Exception {
        AppConfig.setMobileConnect(1);
        open("建筑");
        check("一层平面图");
        main.findViewById(R.id.file_frag_bar_btn_download_layout).performClick();
        // The download's info is taken now, so the loop below can watch its state after the rows
        // move to other items.
        DownloadInfo info = TukuService.findFileTree(1002).info;
        layOutList(); // the rows take the download, whose answers are still queued
        main.onBackPressed();
        layOutList(); // the same rows now show the root's folders
        // the download's answers, one main-looper task at a time, up to its success
        for (long end = System.currentTimeMillis() + 10000; info.state != HttpHandler.State.SUCCESS; ) {
            // The loop fails after 10 s of real time. It sleeps only while the looper is idle and
            // otherwise runs one queued task, so each answer reaches the rows in order.
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(getMainLooper()).runOneTask();
        }
        // The root rows reuse views that showed the download, yet neither of them shows the state
        // image.
        assertEquals(View.GONE, row(list, "建筑").findViewById(R.id.file_frag_list_item_file_default_img_state).getVisibility());
        assertEquals(View.GONE, row(list, "结构").findViewById(R.id.file_frag_list_item_file_default_img_state).getVisibility());
    }

    /**
     * Measures and lays the list out at its current bounds, so the adapter binds rows again
     * without waiting for a frame.
     */
    private void layOutList() {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void tappingDrawingOpensItsNewestVersion() {
        AppConfig.setMobileConnect(1);
        open("建筑");
        // With mobile downloads allowed, tapping the drawing opens OpenFileActivity with file id
        // 1002 and version 5002; the default of -1 makes a missing extra fail the check.
        open("一层平面图");
        assertTrue(host.top() instanceof OpenFileActivity);
        assertEquals(5002, host.top().getIntent().getLongExtra("verId", -1));
        assertEquals(1002, host.top().getIntent().getLongExtra("fileId", -1));
    }
}
