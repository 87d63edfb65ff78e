/*
 * Helpers shared by the Robolectric viewer and download tests. They sign in over a faked wifi
 * connection until the drawing tree is stored, seed a paused download with a partial file on disk,
 * and find rows and text in lists. They also build synthetic taps and drags, open a drawing
 * version, and look up the reader and its displayed page view. The touch helpers share the static
 * downTime, so each gesture must begin with ACTION_DOWN. The page lookups return null until a
 * reader holding a page is in place.
 */
package com.gardevik.field365.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.download.DownloadService;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.lidroid.xutils.http.HttpHandler;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.module.mainpage.pdf.Field365MuPDFReaderView;
import com.gardevik.field365.module.mainpage.pdf.Field365PageView;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.service.TukuService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Steps the download and viewer tests share. */
final class ViewerSteps {
    private ViewerSteps() {
    }

    /** A signed-in user on wifi: password sign-in, then the main screen with the drawing tree loaded. */
    static void signInWithTree(Host host) throws Exception {
        // Robolectric's active network is set to a connected wifi network before the sign-in
        // screen starts, so any connectivity check made from then on sees wifi.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity a = host.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
        ((TextView) a.findViewById(R.id.login_nametext)).setText("13800000000");
        ((TextView) a.findViewById(R.id.login_password)).setText("123456");
        // The click is made only after both fields are filled, so the sign-in uses these
        // credentials.
        a.findViewById(R.id.btn_login).performClick();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
        // the main screen's Files page loads and stores the tree
        host.waitFor(() -> TukuService.findFileTree(1002) != null && !TukuService.isWriting);
    }

    /** Runs the main looper one task at a time until the condition holds (to see states in between). */
    static void stepUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The 10 second deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // When the looper is idle, a short sleep lets background threads post their work.
            // Otherwise exactly one queued task runs, so the condition is checked between tasks,
            // which idling the whole looper would skip.
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** A download left paused by an earlier run: its record, and the file's first bytes on disk (the 8th one
     *  changed, to tell them from a fresh copy). */
    static DownloadInfo pausedDownload(BaseFile file, int bytesOnDisk) throws Exception {
        // The record is built from the file by the same download manager that the app uses.
        DownloadInfo info = DownloadService.getDownloadManager(MyApplication.getInstance()).createDownloadInfo(file);
        // A CANCELLED state, with progress equal to the bytes on disk, is what makes the record a
        // paused download.
        info.state = HttpHandler.State.CANCELLED;
        info.progress = bytesOnDisk;
        // The record goes into the manager's in-memory list and the database, so both hold it.
        DownloadService.getDownloadManager(MyApplication.getInstance()).getDownloadInfoList().add(info);
        DbHelper.getUtils().saveBindingId(info);
        File f = new File(info.fileSavePath);
        // The download folder may not exist yet in a fresh test run.
        f.getParentFile().mkdirs();
        // The first bytesOnDisk bytes of the stub server's copy of the file. If bytesOnDisk is
        // larger than the file, copyOf pads with zeros. If it is below 8, the next line throws
        // ArrayIndexOutOfBoundsException.
        byte[] part = java.util.Arrays.copyOf(stubserver.StubServer.get().fileBytes(file.fileKey), bytesOnDisk);
        // A resumed download that keeps these bytes differs from a fresh full copy at index 7.
        part[7]++;
        Files.write(f.toPath(), part);
        return info;
    }

    /** The row of the download list showing this name. */
    static View row(ExpandableListView list, String name) {
        // Only the child views laid out at the moment are searched, so a row that is scrolled off
        // screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.file_frag_down_list_child_item_name);
            // Rows without the name view, such as group rows, give t == null and are skipped.
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Expects id to name a TextView under root. Otherwise the lookup gives null and this throws.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Set by each ACTION_DOWN and reused as the down time of the MOVE and UP events that follow,
     * so the view sees them as one gesture.
     */
    private static long downTime;

    static void touch(View v, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Advances the main looper's clock by one 16 ms frame and runs the tasks that fall due, so
        // time-based gesture handling sees time pass between events.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    /** A finger put down at (x0, y0), moved in steps to (x1, y1) and lifted there. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Five evenly spaced moves, the last one at the end point. For example, x0 = 100 and x1 =
        // 600 give moves at 200, 300, 400, 500 and 600.
        for (int i = 1; i <= 5; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    static void tap(View v, float x, float y) {
        // The UP comes one 16 ms frame after the DOWN, with no move in between.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Opens a version of a drawing (downloading it first) and waits for its first page in the viewer. */
    static OpenFileActivity openViewer(Host host, long fileId, long serverId) {
        // Requires the tree for fileId to be loaded, as signInWithTree ensures. Otherwise
        // findFileTree gives null and this throws.
        TukuHelper.openFileVersion(host.top(), TukuService.findFileTree(fileId).getVersion(serverId), true);
        host.follow();
        // The cast requires that the top activity at this point is the viewer.
        OpenFileActivity page = (OpenFileActivity) host.top();
        // Waits until the reader's displayed page view exists, has been laid out (width above 0)
        // and shows the first page.
        host.waitFor(() -> pageView(page) != null && pageView(page).getWidth() > 0 && pageView(page).getPage() == 0);
        host.idle(200);
        return page;
    }

    static Field365MuPDFReaderView reader(Activity page) {
        ViewGroup content = page.findViewById(R.id.tuku_open_file_content);
        // The reader is looked for only as the first child of the content container. An empty
        // container or another first view gives null.
        View child = content.getChildCount() == 0 ? null : content.getChildAt(0);
        return child instanceof Field365MuPDFReaderView ? (Field365MuPDFReaderView) child : null;
    }

    static Field365PageView pageView(Activity page) {
        Field365MuPDFReaderView r = reader(page);
        // getDisplayedView gives null while no page is shown, so this gives null too.
        return r == null ? null : (Field365PageView) r.getDisplayedView();
    }
}
