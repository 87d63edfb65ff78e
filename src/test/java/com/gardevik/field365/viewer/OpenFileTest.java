package com.gardevik.field365.viewer;

import android.app.Activity;
import android.view.View;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.mainpage.pdf.Field365MuPDFReaderView;
import com.gardevik.field365.module.recently.service.RecentlyService;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.gardevik.field365.common.context.SessionContext;
import com.lidroid.xutils.http.HttpHandler;

import android.content.Intent;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.field365.module.tuku.TukuHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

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
        assertEquals("取消下载", text(page, R.id.tuku_open_file_stop_dl));
        stepUntil(() -> text(page, R.id.tuku_open_file_msg).startsWith("正在下载中...("));
        assertEquals("正在下载中...(100%)", text(page, R.id.tuku_open_file_msg));
        c.start().resume().visible();
        host.waitFor(() -> findReader(c.get()) != null);
        assertEquals(2, findReader(c.get()).getAdapter().getCount());
        FileVersion v = TukuService.findFileTree(1002).getNewVersion();
        assertArrayEquals(StubServer.get().fileBytes("a1-v2"), Files.readAllBytes(new File(v.getSavePath()).toPath()));
        assertEquals(BaseFile.LoadType.SUCCESS, TukuService.findFileTree(1002).getVersion(5002).loadType);
        DownloadInfo info = DownloadService.getDownloadManager(c.get()).getDownloadInfo(1002, 5002, 1);
        assertEquals(HttpHandler.State.SUCCESS, info.state);
        assertEquals(1002, RecentlyService.getRecentlyFileList(SessionContext.getCurrentPrjId()).get(0).fileId);
    }

    @Test
    public void otherAppOpensAPdfInTheMuPdfScreenAndAPictureThroughActionView() {
        Activity pdf = openViewer(host, 1006, 5004);
        shadowOf(pdf).clickMenuItem(2);
        Intent next = shadowOf(pdf).peekNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), next.getComponent().getClassName());
        host.follow();
        assertTrue(host.top() instanceof MuPDFActivity);
        assertTrue(host.texts().contains("5004_基础平面布置图.pdf (2)"));

        Activity png = openViewer(host, 1003, 5003);
        shadowOf(png).clickMenuItem(2);
        next = shadowOf(png).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("image/png", next.getType());
        assertEquals(TukuService.findFileTree(1003).getNewVersion().getSavePath(), next.getData().getPath());
    }

    static Field365MuPDFReaderView findReader(Activity page) {
        android.view.ViewGroup content = page.findViewById(R.id.tuku_open_file_content);
        View child = content.getChildCount() == 0 ? null : content.getChildAt(0);
        return child instanceof Field365MuPDFReaderView ? (Field365MuPDFReaderView) child : null;
    }
}
