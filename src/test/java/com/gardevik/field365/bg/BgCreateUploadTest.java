/*
 * Tests making a change record from album pictures and uploading it. A ContentProvider registered
 * under the media store authority serves the picture picker from an in-memory SQLite table, and
 * photo() copies a sample JPEG into app storage and adds a row for it. The first test picks the
 * camera picture, names and saves a record, and hands the screens' results back by hand. It checks
 * the record is kept locally as not uploaded and that the edit action refuses two checked rows. It
 * then uploads over wifi and compares what the server keeps. The second test tries to upload only
 * the server's own record.
 */
package com.gardevik.field365.bg;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.activity.AttachmentActivity;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BgStateEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BgCreateUploadTest {
    /** The phone's media store: images with their file and album (bucket). */
    public static class Album extends ContentProvider {
        /**
         * Static so that the instance Robolectric creates and every query share one table; each
         * onCreate replaces it, so each setUp starts with no images.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts only while this test runs.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, bucket_display_name text, date_added integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The uri is not used: every query reads the one images table with the caller's
            // columns, filter and order, and no grouping.
            return db.query("images", columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended as its last segment.
            return Uri.withAppendedPath(uri, "" + db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Each call copies the same sample file, so pictures differ only in name, bucket and time;
     * Files.copy throws if a file with that name already exists.
     */
    private File photo(Activity a, String name, String bucket) throws Exception {
        File f = new File(a.getExternalFilesDir(null), name);
        Files.copy(Paths.get("stubs/server/photo.jpg"), f.toPath());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        // DATE_ADDED is kept in seconds, hence the division of milliseconds by 1000.
        v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    @Before
    public void setUp() {
        StubServer.start().reset();
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    @Test
    public void recordFromAlbumPicturesIsKeptToUploadThenUploaded() throws Exception {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        File shot = photo(p, "IMG_1.jpg", "Camera");
        // The screenshot lies in a second bucket, yet the grid counts one picture, so only the
        // camera picture is offered.
        photo(p, "Screenshot_1.jpg", "Screenshots");

        p.findViewById(R.id.bg_frag_main_btn).performClick();
        host.follow();
        Activity grid = host.top();
        GridView gv = grid.findViewById(R.id.bg_image_grid);
        assertEquals(1, gv.getCount());
        gv.performItemClick(null, 0, 0);
        assertEquals("完成(1)", ((TextView) grid.findViewById(R.id.bg_image_grid_btn)).getText().toString());
        grid.findViewById(R.id.bg_image_grid_btn).performClick();
        host.follow();
        Activity edit = host.top();
        assertEquals(AttachmentActivity.class, edit.getClass());
        ((TextView) edit.findViewById(R.id.bg_attachment_name)).setText("二层墙体移位");
        ((TextView) edit.findViewById(R.id.bg_attachment_remark)).setText("C轴墙向北移300");
        edit.findViewById(R.id.bg_attachment_save).performClick();
        host.follow();
        // Results are passed back by hand from the inner screen outward: first the edit screen's
        // to the grid, then the grid's to the page.
        BgSteps.returnResult(edit, grid, Activity.RESULT_OK);
        host.follow();
        BgSteps.returnResult(grid, p, Activity.RESULT_OK);
        // Two rows means the record the stub server starts with plus the new one.
        host.waitFor(() -> BgSteps.rows(p).size() == 2);

        BGItem item = BgSteps.item(p, "二层墙体移位");
        assertEquals(BgStateEnum.UNUPLOAD, item.bgState);
        BGItemPic pic = item.pics.get(0);
        // The record's picture holds the same bytes as the album file and keeps its file name.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(Paths.get(pic.getPath())));
        assertEquals("IMG_1.jpg", pic.fileName);

        BgSteps.check(p, "二层墙体移位");
        BgSteps.check(p, "三层楼板开洞变更");
        // With two rows checked the edit action is refused with a toast; cancel is pressed before
        // a single row is checked for upload.
        BgSteps.bar(p, R.id.file_frag_bar_btn_edit_layout);
        BgSteps.waitForToast(host, "请选择一条记录进行操作");
        BgSteps.bar(p, R.id.file_frag_bar_btn_cancle_layout);

        BgSteps.wifi();
        BgSteps.check(p, "二层墙体移位");
        BgSteps.bar(p, R.id.file_frag_bar_btn_upload_layout);
        BgSteps.waitForToast(host, "上传成功");
        host.waitFor(() -> BgSteps.item(p, "二层墙体移位").bgState == BgStateEnum.DOWNLOAD);
        List<State.Alteration> onServer = StubServer.get().alterations(101);
        assertEquals(2, onServer.size());
        // Index 1 is the new record, after the one the server started with.
        State.Alteration a = onServer.get(1);
        assertEquals(item.strId, a.strId);
        assertEquals("C轴墙向北移300", a.description);
        assertEquals(pic.fileKey, a.pics.get(0).fileKey);
        // The original bytes are stored under the picture's file key, and a second object under
        // the same key with -Reduced appended also exists.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), StubServer.get().ossObject(pic.fileKey));
        assertNotNull(StubServer.get().ossObject(pic.fileKey + "-Reduced"));
        // createUserId 1 is the id of the user signed in as 13800000000.
        assertEquals(1L, BgSteps.item(p, "二层墙体移位").createUserId);
    }

    @Test
    public void uploadWithNothingOfOnesOwnToUploadAnswersSo() {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        BgSteps.wifi();
        // Only the record the server started with is checked, and the test expects it not to count
        // as one this user can upload.
        BgSteps.check(p, "三层楼板开洞变更");
        BgSteps.bar(p, R.id.file_frag_bar_btn_upload_layout);
        BgSteps.waitForToast(host, "不存在需要上传的变更记录");
    }
}
