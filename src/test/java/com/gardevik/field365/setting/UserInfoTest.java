/*
 * Exercises the profile screen opened from the main screen's UserInfoZone. It covers editing name
 * and email through TextEditorActivity, the unsaved-changes prompt, replacing the photo from the
 * camera (with cropping) or from the gallery (as is), and then viewing it. Results of child
 * screens are handed back through Steps.returnTo so the caller receives them as it would on a
 * phone. Native graphics mode lets the PNG files written with ImageIO be decoded. Gallery is a
 * content provider registered under the media authority that answers each query with the one path
 * set by the test.
 */
package com.gardevik.field365.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.module.setting.ImageViewerActivity;
import com.gardevik.field365.module.setting.ImgCropActivity;
import com.gardevik.field365.module.setting.TextEditorActivity;
import com.gardevik.field365.module.setting.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11, 14: the profile, editing it, changing and viewing the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoTest {
    /**
     * info holds the open UserInfoActivity and is reassigned when a test reopens the profile.
     */
    private final StubServer server = StubServer.start();
    private final Host host = new Host();
    private Activity info;

    @Before
    public void setUp() {
        server.reset();
    }

    /**
     * Each test calls open() itself, because the two photo tests sign in as different users.
     */
    private void open(String mobile, String password) {
        Steps.as(host, mobile, password);
        info = Steps.tap(host, R.id.UserInfoZone);
        assertTrue(info instanceof UserInfoActivity);
    }

    /**
     * Walks one field through the editor: click the row, check the editor's title and prefilled
     * text, type, save, hand the editor's result back to info, and idle 100 ms so the row text
     * updates.
     */
    private void edit(int row, String title, String oldText, String newText) {
        info.findViewById(row).performClick();
        host.follow();
        Activity editor = host.top();
        assertTrue(editor instanceof TextEditorActivity);
        assertEquals(title, editor.getTitle().toString());
        EditText text = editor.findViewById(R.id.text_editor_edit);
        assertEquals(oldText, text.getText().toString());
        text.setText(newText);
        editor.findViewById(R.id.text_editor_save).performClick();
        Steps.returnTo(info, editor);
        host.idle(100);
    }

    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void editNameAndEmailThenSaveToServer() {
        open("13800000000", "123456");
        assertEquals("张三", text(R.id.DisplayNameTV));
        assertEquals("13800000000", text(R.id.CellPhoneNumberTV));
        assertEquals("zhangsan@example.com", text(R.id.tv_email));
        // The confirm menu item is absent until something changes; after the two edits it exists,
        // and clicking it saves.
        assertNull(shadowOf(info).getOptionsMenu().findItem(R.id.UserInfoChangeConfirm));

        edit(R.id.UserInfo_Name_ly, "修改姓名", "张三", "张三丰");
        edit(R.id.uinfo_email_lay, "修改邮箱", "zhangsan@example.com", "zsf@example.com");
        assertEquals("张三丰", text(R.id.DisplayNameTV));
        assertTrue(shadowOf(info).clickMenuItem(R.id.UserInfoChangeConfirm));
        // Saving finishes the profile screen with RESULT_OK once the server has answered, and the
        // stub then holds the new name and email.
        host.waitFor(info::isFinishing);
        assertEquals("更新个人信息成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("张三丰", server.user("13800000000").name);
        assertEquals("zsf@example.com", server.user("13800000000").email);
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        open("13800000000", "123456");
        edit(R.id.UserInfo_Name_ly, "修改姓名", "张三", "王五");
        // Pressing Up with unsaved changes asks first. The negative button keeps the screen open;
        // the positive one closes it without sending, so the server keeps the old name.
        shadowOf(info).clickMenuItem(android.R.id.home);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("个人信息已经修改，是否放弃修改", dialog.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertFalse(info.isFinishing());
        shadowOf(info).clickMenuItem(android.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        assertEquals("张三", server.user("13800000000").name);
    }

    @Test
    public void largeCameraPhotoIsCroppedUploadedAndViewed() throws Exception {
        open("13800000000", "123456");
        info.findViewById(R.id.UserPhotoRowImg).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_tack_photo).performClick();
        // The camera is not run: the test writes a 200×120 PNG at the EXTRA_OUTPUT path and
        // returns RESULT_OK itself, which leads on to ImgCropActivity.
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(out.getPath(), 200, 120);
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(out));
        host.follow();
        Activity crop = host.top();
        assertTrue(crop instanceof ImgCropActivity);
        crop.findViewById(R.id.img_crop_ok).performClick();
        Steps.returnTo(info, crop);
        host.idle(100);

        shadowOf(info).clickMenuItem(R.id.UserInfoChangeConfirm);
        host.waitFor(info::isFinishing);
        assertEquals("更新头像成功", ShadowToast.getTextOfLatestToast());
        File photo = new File(SessionContext.getUserInfo().getPhotoUrl());
        // Avatar 1 on the server must equal both crop.png under UserInfo.photoPath and the file at
        // the user's photo path.
        assertArrayEquals(Files.readAllBytes(new File(UserInfo.photoPath + "crop.png").toPath()), server.avatar(1));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.avatar(1));
        // After info finishes, the main screen is on top; handing info's result to it replaces the
        // menu's drawable with a new BitmapDrawable.
        Activity main = host.top(); // the menu shows the new photo
        ImageView menuPhoto = main.findViewById(R.id.UserImgView);
        Drawable before = menuPhoto.getDrawable();
        Steps.returnTo(main, info);
        host.idle(100);
        assertTrue(menuPhoto.getDrawable() instanceof BitmapDrawable);
        assertNotSame(before, menuPhoto.getDrawable());

        // Reopening the profile and tapping the photo opens the viewer, which finishes when its
        // image is tapped.
        info = Steps.tap(host, R.id.UserInfoZone);
        info.findViewById(R.id.UserPhotoImg).performClick();
        host.follow();
        Activity viewer = host.top();
        assertTrue(viewer instanceof ImageViewerActivity);
        viewer.findViewById(R.id.ImageViewItem).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void smallGalleryPhotoIsTakenAsIs() throws Exception {
        open("13900000000", "654321");
        // For this user, a tap on the photo starts no activity, whereas the first user's tap opens
        // the viewer after an upload.
        info.findViewById(R.id.UserPhotoImg).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        info.findViewById(R.id.UserPhotoRowImg).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        final String path = UserInfo.photoPath + "small.png";
        image(path, 50, 50);
        Gallery.path = path;
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        host.idle(100);
        shadowOf(info).clickMenuItem(R.id.UserInfoChangeConfirm);
        host.waitFor(info::isFinishing);
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), server.avatar(2));
    }

    /**
     * Writes a black RGB PNG of the given size, creating the parent folders first.
     */
    private static void image(String path, int width, int height) throws Exception {
        new File(path).getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(path));
    }

    /** The phone's media store, holding the one picture the gallery hands back. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself from the class, so the
         * test can only hand it the path this way.
         */
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query, whatever the URI or selection, returns one row whose DATA column holds
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
