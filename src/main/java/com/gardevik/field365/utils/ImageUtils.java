/*
 * Helpers for moving images in and out of the app's save folder. They start the gallery picker or
 * camera with fixed request codes, turn a returned Uri into a file path, read a bitmap scaled down
 * by a power of two, and write bytes to a file. Failures while creating or writing files are
 * printed, not thrown.
 */
package com.gardevik.field365.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.gardevik.field365.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：选图、拍照、按尺寸读取、保存
 */
public class ImageUtils {
    /**
     * 从相册选图的请求码
     */
    public static final int REQUEST_SELECT_PHOTO = 731;
    /**
     * 拍照的请求码
     */
    public static final int REQUEST_TAKE_PICTURE = 732;

    /**
     * @return 文件保存目录下的子目录(绝对路径，不以分隔符结尾)，不存在时创建
     */
    public static String getAbsoluteDir(String dir) {
        File folder = new File(AppConfig.getFileSavePath() + dir);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static void selectPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_SELECT_PHOTO);
    }

    public static void takePicture(Activity activity, String path) {
        // The file and its folders are created first so the camera can write the full-size photo
        // to this path; the result arrives with REQUEST_TAKE_PICTURE.
        createFile(path);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    /**
     * @return 图片的文件路径：file:// 直接取路径，content:// 从媒体库的DATA列读取
     */
    public static String getImagePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path; other Uris are queried for the media DATA column, and
        // a null cursor or empty result gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The cursor is closed in finally even when reading fails.
            cursor.close();
        }
    }

    /**
     * 建立文件及其所在目录
     */
    public static File createFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // An existing file is left as is, since createNewFile does nothing then; an
            // IOException is printed and the File is still returned.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 按目标宽高缩小读取图片
     */
    public static Bitmap getSmallBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only reads the size into outWidth and outHeight, without decoding
        // pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while both halved sides stay at least the target. For a 4000x3000
        // image and a 1000x700 target it goes 1, 2, 4 and stops because 500 < 1000, so the bitmap
        // decodes at about 1000x750.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveFile(byte[] data, String path) {
        createFile(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // FileOutputStream replaces any earlier content of the file.
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
