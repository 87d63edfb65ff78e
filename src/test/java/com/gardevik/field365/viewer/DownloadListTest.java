/*
 * Tests the download list screen and how it works with running downloads: a paused download
 * resumes and opens from the finished group, start all, pause all and delete all act on every row,
 * leaving the list detaches it from a running download, and a file page joins a download the list
 * already started. Each test sets up paused downloads through pausedDownload, then opens the list
 * from Settings or TukuHelper. Results are checked in three places: the in-memory DownloadInfo,
 * its row in the DbHelper database, and the visible texts. Every test has to end with an empty
 * list, because the download records outlive a single test.
 */
package com.gardevik.field365.viewer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.ManagerCallBack;
import com.gardevik.field365.module.download.activity.DownloadListActivity;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.setting.SettingsActivity;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.StubServer;

import static com.gardevik.field365.viewer.ViewerSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        StubServer.start().reset();
        signInWithTree(host);
    }

    @Test
    public void aPausedDownloadResumesFromWhereItStoppedThenOpensFromTheFinishedGroup() throws Exception {
        FileVersion v = TukuService.findFileTree(1002).getNewVersion();
        // 500 is the byte count that the comparison below treats as already on disk when the
        // download resumes.
        DownloadInfo info = pausedDownload(v, 500);
        // Settings' transfer row
        host.start(new Intent(host.top(), SettingsActivity.class)).findViewById(R.id.settings_downloadLayout).performClick();
        host.idle(100);
        Activity list = host.top();
        assertTrue(list instanceof DownloadListActivity);
        ExpandableListView lv = list.findViewById(R.id.down_list_lv);
        // The row is found by file name while it sits in the in-progress group.
        View row = row(lv, "一层平面图.pdf");
        assertTrue(host.texts().containsAll(Arrays.asList("正在下载", "下载完成", "一层平面图.pdf", "暂停")));

        // The row's button resumes the paused download. waitFor then polls the in-memory state,
        // which the download updates on its own.
        row.findViewById(R.id.file_frag_down_list_child_item_btn).performClick();
        host.waitFor(() -> info.state == HttpHandler.State.SUCCESS);
        host.idle(100);
        byte[] served = StubServer.get().fileBytes("a1-v2");
        byte[] onDisk = Files.readAllBytes(new File(v.getSavePath()).toPath());
        // the first 500 bytes are those already there (with their changed byte): only the rest was asked for
        served[7]++;
        assertArrayEquals(served, onDisk);
        // The stored record must agree with the in-memory state, so a reloaded list would also
        // show the download as finished.
        assertEquals(HttpHandler.State.SUCCESS, ((DownloadInfo) DbHelper.getUtils().findFirst(
                Selector.from(DownloadInfo.class).where("id", "=", info.id))).state);
        // Both the cached file tree and the stored FileVersion row for 5002 record the file as
        // loaded.
        assertEquals(BaseFile.LoadType.SUCCESS, TukuService.findFileTree(1002).getVersion(5002).loadType);
        assertEquals(BaseFile.LoadType.SUCCESS, ((FileVersion) DbHelper.getUtils().findFirst(
                Selector.from(FileVersion.class).where("serverId", "=", 5002))).loadType);
        // the finished group was empty when the list opened: the user opens it
        int group = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        lv.performItemClick(lv.getChildAt(group - lv.getFirstVisiblePosition()), group, 1);
        host.idle(100);
        // The texts are passed as the failure message, so a missing size shows what the list did
        // display.
        assertTrue(host.texts().toString(), host.texts().contains(TukuHelper.getSize(v.fileSize)));

        row = row(lv, "一层平面图.pdf");
        // With the finished group open, clicking the row opens the file page. findReader from
        // OpenFileTest then confirms that the reader view was built.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        host.idle(200);
        assertTrue(host.top() instanceof OpenFileActivity);
        assertNotNull(OpenFileTest.findReader(host.top()));
    }

    @Test
    public void startAllPauseAllAndDeleteAll() throws Exception {
        // There are two paused downloads, a version and an attachment, so start, pause and delete
        // must each act on both kinds.
        DownloadInfo ver = pausedDownload(TukuService.findFileTree(1003).getNewVersion(), 100);
        DownloadInfo att = pausedDownload(TukuService.findFileTree(1002).getAttach(6001), 100);
        TukuHelper.startDownloadListActivity(host.top());
        host.idle(100);
        Activity list = host.top();

        list.findViewById(R.id.down_list_btn_start).performClick();
        // Starting gives each download a handler. It is kept so the second start can be checked
        // for identity.
        HttpHandler<File> running = ver.handler;
        assertNotNull(running);
        assertNotNull(att.handler);
        // a second start all leaves running downloads alone
        list.findViewById(R.id.down_list_btn_start).performClick();
        assertSame(running, ver.handler);

        list.findViewById(R.id.down_list_btn_pause).performClick();
        host.idle(300);
        assertEquals(HttpHandler.State.CANCELLED, ver.state);
        assertEquals(HttpHandler.State.CANCELLED, att.state);
        // The stored record, and not just the in-memory one, must show the cancel.
        assertEquals(HttpHandler.State.CANCELLED, ((DownloadInfo) DbHelper.getUtils().findFirst(
                Selector.from(DownloadInfo.class).where("id", "=", ver.id))).state);
        // Each cancelled row shows this label once, so two rows give a count of two.
        assertEquals(2, host.texts().stream().filter("暂停"::equals).count());

        list.findViewById(R.id.down_list_btn_delete).performClick();
        host.idle(100);
        // Delete all clears both the stored records and the rows on screen.
        assertEquals(0, DbHelper.getUtils().findAll(Selector.from(DownloadInfo.class)).size());
        assertFalse(host.texts().contains("立面图.png"));
    }

    @Test
    public void leavingTheListWhileADownloadRunsLetsTheDownloadDropTheList() throws Exception {
        DownloadInfo info = pausedDownload(TukuService.findFileTree(1003).getNewVersion(), 100);
        TukuHelper.startDownloadListActivity(host.top());
        host.idle(100);
        Activity list = host.top();
        list.findViewById(R.id.down_list_btn_start).performClick();
        // The list is finished while the download is still running, and host.follow is called
        // before the callback is inspected.
        list.finish();
        host.follow();
        // the download goes on, without the page callback that held the closed list
        assertNull(((ManagerCallBack) info.handler.getRequestCallBack()).getDownloadPageCallBack());
        host.waitFor(() -> info.state == HttpHandler.State.SUCCESS);
        // the other tests start from an empty list
        DownloadService.getDownloadManager(list).removeDownload(info);
    }

    @Test
    public void theFilePageJoinsARunningDownloadInsteadOfStartingASecondOne() throws Exception {
        FileVersion v = TukuService.findFileTree(1006).getNewVersion();
        DownloadInfo info = pausedDownload(v, 100);
        TukuHelper.startDownloadListActivity(host.top());
        host.idle(100);
        Activity list = host.top();
        ExpandableListView lv = list.findViewById(R.id.down_list_lv);
        list.findViewById(R.id.down_list_btn_start).performClick();
        HttpHandler<File> running = info.handler;
        // This opens the same version that the list has just started, and the file page's intent
        // is taken from the list's started activities.
        TukuHelper.openFileVersion(list, v, true);
        // the file page of the same drawing joins the running download
        ActivityController<OpenFileActivity> page = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(list).getNextStartedActivity()).create();
        // Only create has run here, and the handler is the same object, so the page has not
        // started a second request.
        assertSame(running, info.handler);
        page.start().resume().visible();
        host.waitFor(() -> reader(page.get()) != null);
        // The page shows a reader only once the shared download has succeeded.
        assertEquals(HttpHandler.State.SUCCESS, info.state);
        // and the list followed it too: the row left the group in progress
        host.idle(100);
        assertNull(row(lv, "基础平面布置图.pdf"));
    }
}
