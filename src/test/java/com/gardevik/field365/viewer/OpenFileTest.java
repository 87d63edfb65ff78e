/*
 * Covers the file page that downloads a version before showing it in the reader, swipes between
 * versions and attachments, and the market fallback for a CAD drawing. TukuHelper.openFileVersion
 * starts the page from the top activity. The test then builds that intent with a Robolectric
 * controller, often stopping after create, so that queued download callbacks can be stepped
 * through or a cancel can be clicked before the page resumes. Results are checked against the stub
 * server's bytes, the file tree's load state, the download manager's records and the recent list.
 * findReader is shared with DownloadListTest.
 */
package com.gardevik.field365.viewer;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.download.DownloadManager;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.pdf.Field365MuPDFReaderView;
import com.gardevik.field365.module.recently.service.RecentlyService;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileAttach;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.gardevik.field365.common.context.SessionContext;
import com.lidroid.xutils.http.HttpHandler;

import android.content.Intent;

import com.gardevik.field365.module.tuku.TukuHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubserver.State;
import stubserver.StubServer;

import static com.gardevik.field365.viewer.ViewerSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        StubServer.start().reset();
        signInWithTree(host);
    }

    @Test
    public void aDrawingNotYetDownloadedIsDownloadedOnItsPageThenOpensInTheViewer() throws Exception {
        TukuHelper.openFileVersion(host.top(), TukuService.findFileTree(1002).getNewVersion(), true);
        Intent open = shadowOf(host.top()).getNextStartedActivity();
        // created only, so the download's callbacks are still queued and can be run one by one
        ActivityController<OpenFileActivity> c = Robolectric.buildActivity(OpenFileActivity.class, open).create();
        View page = c.get().getWindow().getDecorView();
        // Before any progress arrives, the stop button offers to cancel the download.
        assertEquals("取消下载", text(page, R.id.tuku_open_file_stop_dl));
        // stepUntil runs queued work until a progress message appears. The first one reached is
        // already the complete one.
        stepUntil(() -> text(page, R.id.tuku_open_file_msg).startsWith("正在下载中...("));
        assertEquals("正在下载中...(100%)", text(page, R.id.tuku_open_file_msg));
        // The rest of the lifecycle runs only after the download is done, which lets the page
        // replace its message with the reader.
        c.start().resume().visible();
        host.waitFor(() -> findReader(c.get()) != null);
        // The downloaded version has two pages.
        assertEquals(2, findReader(c.get()).getAdapter().getCount());
        FileVersion v = TukuService.findFileTree(1002).getNewVersion();
        assertArrayEquals(StubServer.get().fileBytes("a1-v2"), Files.readAllBytes(new File(v.getSavePath()).toPath()));
        assertEquals(BaseFile.LoadType.SUCCESS, TukuService.findFileTree(1002).getVersion(5002).loadType);
        // Type 1 is used for version downloads and type 2 for attachments, as in the lookups of
        // 5001 and 6001 below.
        DownloadInfo info = DownloadService.getDownloadManager(c.get()).getDownloadInfo(1002, 5002, 1);
        assertEquals(HttpHandler.State.SUCCESS, info.state);
        // Opening the file put it at the head of the recent list for the current project.
        assertEquals(1002, RecentlyService.getRecentlyFileList(SessionContext.getCurrentPrjId()).get(0).fileId);
    }

    @Test
    public void swipesOnTheFilePageOpenTheOlderVersionAndTheAttachmentWhichTheDownloadListThenOpens() throws Exception {
        OpenFileActivity page = cancelledFilePage();
        // Because the download was cancelled, the content's first child is the file page's own
        // view, not a reader, and swipes go to it.
        View file = page.<android.view.ViewGroup>findViewById(R.id.tuku_open_file_content).getChildAt(0);
        // a left swipe on the newest version: there is no next one
        drag(file, 300, 20, 100, 20);
        // The same child is still there, so the left swipe changed nothing.
        assertSame(file, page.<android.view.ViewGroup>findViewById(R.id.tuku_open_file_content).getChildAt(0));
        // a right swipe: the older version is downloaded and shown
        drag(file, 100, 20, 300, 20);
        host.waitFor(() -> findReader(page) != null);
        // The page now holds the older version 5001, and its download is recorded as loaded.
        assertEquals(5001, page.getVersionId());
        assertEquals(BaseFile.LoadType.SUCCESS, TukuService.findFileTree(1002).getVersion(5001).loadType);

        // an upward swipe on the file page again: the attachment's picture
        OpenFileActivity again = cancelledFilePage();
        drag(again.<android.view.ViewGroup>findViewById(R.id.tuku_open_file_content).getChildAt(0), 10, 400, 10, 100);
        host.waitFor(() -> findReader(again) != null);
        assertEquals(1, findReader(again).getAdapter().getCount());
        FileAttach att = TukuService.findFileTree(1002).getAttach(6001);
        // The attachment's bytes on disk match what the server serves for it.
        assertArrayEquals(StubServer.get().fileBytes("a1-att1"), Files.readAllBytes(new File(att.getSavePath()).toPath()));

        // both downloads are listed as finished, and the attachment opens from there
        TukuHelper.startDownloadListActivity(host.top());
        host.idle(100);
        DownloadManager manager = DownloadService.getDownloadManager(page);
        // Both swipe-triggered downloads went through the download manager, so both are in the
        // list.
        assertEquals(HttpHandler.State.SUCCESS, manager.getDownloadInfo(1002, 5001, 1).state);
        assertEquals(HttpHandler.State.SUCCESS, manager.getDownloadInfo(1002, 6001, 2).state);
        ExpandableListView lv = host.top().findViewById(R.id.down_list_lv);
        View row = row(lv, "设计变更通知单.png");
        // The row is found by the attachment's file name, and clicking it opens a file page with a
        // reader.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        host.idle(200);
        assertTrue(host.top() instanceof OpenFileActivity);
        assertNotNull(findReader(host.top()));
    }

    @Test
    public void aCadDrawingOpensTheMarketOnceDownloadedWhenNoCadViewerIsInstalled() throws Exception {
        // A CAD drawing with one version is added to the first project of user 1 on the stub
        // server, so the app can find it only after reloading the tree.
        State.Node n = new State.Node();
        n.fileId = 1008;
        n.name = "总平面";
        n.isFile = true;
        n.time = "2024-03-09 10:00:00";
        State.FileEntry v = new State.FileEntry();
        v.serverId = 5008;
        v.versionName = "V1";
        v.fileName = "总平面.dwg";
        v.fileKey = "a1-v1";
        v.time = n.time;
        n.versions.add(v);
        StubServer.get().projectsOf(1).get(0).tree.add(n);
        // the app started again loads the tree with the new drawing
        host.top().finish();
        host.launch();
        host.waitFor(() -> TukuService.findFileTree(1008) != null);

        TukuHelper.openFileVersion(host.top(), TukuService.findFileTree(1008).getNewVersion(), true);
        ActivityController<OpenFileActivity> c = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(host.top()).getNextStartedActivity()).setup();
        // Queued work is stepped until the page starts another activity.
        stepUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        // The started activity's data is a market details URI.
        assertTrue(shadowOf(c.get()).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    /** The newest version of 一层平面图 opened from the main screen, its download cancelled on its page. */
    private OpenFileActivity cancelledFilePage() {
        TukuHelper.openFileVersion(host.top(), TukuService.findFileTree(1002).getNewVersion(), true);
        // created only, so the download's answer is still queued when it is cancelled
        ActivityController<OpenFileActivity> c = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(host.top()).getNextStartedActivity()).create();
        // The cancel is clicked while only create has run, so it comes before the queued answer of
        // the download.
        c.get().findViewById(R.id.tuku_open_file_stop_dl).performClick();
        return c.start().resume().visible().get();
    }

    /**
     * Returns the reader only once it is the content's first child, and null otherwise, so waitFor
     * can poll on it.
     */
    static Field365MuPDFReaderView findReader(Activity page) {
        android.view.ViewGroup content = page.findViewById(R.id.tuku_open_file_content);
        View child = content.getChildCount() == 0 ? null : content.getChildAt(0);
        return child instanceof Field365MuPDFReaderView ? (Field365MuPDFReaderView) child : null;
    }
}
