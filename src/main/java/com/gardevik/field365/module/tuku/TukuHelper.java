/*
 * Supports the drawing-library screens with file helpers. It maps file names to MIME types and
 * icon drawables, builds size and date summaries, and picks how to open a file: the built-in PDF
 * viewer, an external viewer chosen by MIME type, or a market page. Opening a version or
 * attachment first checks the local copy with fileIsDownload. A file that is not downloaded then
 * passes through validateNet, which calls its listener only when the device is online, logged in,
 * and either on Wi-Fi or confirmed for mobile data. tukuOpenFile then launches OpenFileActivity
 * with the server ids. The class also shares one lazily built BitmapUtils and stores drawing
 * annotations and their steps in the local database. DeleteTask wipes downloads and cached tables
 * in the background after the user confirms.
 */
package com.gardevik.field365.module.tuku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.service.network.NetworkService;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.common.tools.OtherTools;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.media.picedit.DrawingStep;
import com.gardevik.field365.media.picedit.MyDrawing;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BGReminder;
import com.gardevik.field365.module.download.activity.DownloadListActivity;
import com.gardevik.field365.module.download.data.DownloadInfo;
import com.gardevik.field365.module.recently.info.RecentlyInfo;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;
import com.gardevik.field365.module.tuku.info.BaseFile;
import com.gardevik.field365.module.tuku.info.FileAttach;
import com.gardevik.field365.module.tuku.info.FileTree;
import com.gardevik.field365.module.tuku.info.FileVersion;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.download.Downloader;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.cookie.Cookie;

@SuppressLint("DefaultLocale")
public class TukuHelper {

    /**
     * Package id that is checked for installation before a DWG file is opened, and that is sent to
     * the market page when it is missing.
     */
    private static final String CADPACKAGENAME = "com.skype.android.verizon";
    private static final String DWGMIME = "application/x-autocad";

    /**
     * Connection codes returned by getConnectType. W4GCONNECT covers every network type other than
     * Wi-Fi, not only 4G.
     */
    public static final int NOCONNECT = 1;
    public static final int WIFICONNECT = 2;
    public static final int W4GCONNECT = 3;

    private static String[][] MIME_MapTable = {
            {".pdf", "application/pdf"},
            {".png", "image/png"},
            {".jpeg", "image/jpeg"},
            {".jpg", "image/jpeg"},
            {".dwg", DWGMIME}};


    /**
     * Created by the first getBitmapUtils call and reused by every later call, so only the first
     * caller's context is used to build it.
     */
    private static BitmapUtils bitmapUtils;





    private static String getMIMEType(String fName) {
        String type = "*/*";
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        String end = fName.substring(dotIndex, fName.length()).toLowerCase();
        if (end == "") {
            return type;
        }
        for (int i = 0; i < MIME_MapTable.length; i++) {
            if (end.equals(MIME_MapTable[i][0])) {
                type = MIME_MapTable[i][1];
            }
        }
        return type;
    }

    public static int getDefaultIcon(String fName) {
        return getIcon(fName, false);
    }

    /**
     * Same lookup as getDefaultIcon, but it searches the "large_" drawables and falls back to the
     * logo instead of the home icon.
     */
    public static int getLargetIcon(String fName) {
        return getIcon(fName, true);
    }

    // Looks up a drawable named "[large_]default_icon_<extension>", falling back to the app logo
    private static int getIcon(String fName, boolean isLarge) {
        // Each size has its own fallback, and the same pair is reused when no drawable matches.
        int result = isLarge ? R.drawable.logo : R.drawable.logo_yunpan_home;
        if (fName == null) {
            return result;
        }
        int dotIndex = fName.lastIndexOf(".");
        // Requiring dotIndex > 0 keeps a name such as ".png" whole, and the dot is stripped below.
        // A name with no dot, such as "README", becomes "default_icon_readme".
        if (dotIndex > 0) {
            fName = fName.substring(dotIndex, fName.length()).toLowerCase();
        }
        if (fName == "") {
            return result;
        }
        if (fName.contains(".")) {
            fName = fName.replace(".", "");
        }
        // Example: "Site.PDF" becomes ".pdf", then "pdf", giving "default_icon_pdf" or
        // "large_default_icon_pdf".
        String rName = String.format("%sdefault_icon_%s", (isLarge ? "large_" : ""), fName.toLowerCase());
        Resources res = MyApplication.getInstance().getResources();
        // getIdentifier returns 0 when no drawable has that name, which triggers the fallback
        // below.
        result = res.getIdentifier(rName, "drawable", MyApplication.getInstance().getPackageName());
        if (result == 0) {
            result = isLarge ? R.drawable.logo : R.drawable.logo_yunpan_home;
        }
        return result;
    }

    /**
     * The PDF branch is chosen when ".pdf" appears anywhere in the path, not only at the end.
     * Every other path is routed by the MIME type of its suffix.
     */
    public static void openSimpleFile(Context context, String savepath) {
        Intent intent = new Intent();
        if (savepath.contains(".pdf")) {
            Uri uri = Uri.parse(savepath);
            intent = new Intent(context, MuPDFActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            context.startActivity(intent);
        } else {
            String type = TukuHelper.getMIMEType(savepath);
            if (DWGMIME.equals(type)) {
                // Opens the file in the listed package, or, when it is not installed, its page in
                // the app market.
                if (OtherTools.isAppInstalled(TukuHelper.CADPACKAGENAME)) {
                    // FLAG_ACTIVITY_NEW_TASK lets the external viewer start even when context is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    File f = new File(savepath);
                    intent.setDataAndType(Uri.fromFile(f), type);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "本机未安装CAD快速看图，自动转到应用市场下载", Toast.LENGTH_SHORT).show();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + TukuHelper.CADPACKAGENAME));
                    context.startActivity(intent);
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                File f = new File(savepath);
                intent.setDataAndType(Uri.fromFile(f), type);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
            }
        }
    }


    @SuppressLint("SimpleDateFormat")
    public static String getFileTreeMsg(FileTree tree) {
        // The size and count are totals over all children, computed by getAllChildCountSize.
        FileTree.CountSize cs = tree.getAllChildCountSize();
        String size2 = getSize(cs.size);
        String result = tree.lastUpdateTime + " · " + size2;
        Date s = tree.lastUpdateTime;
        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result1 = df2.format(s) + " · " + size2;
        if (tree.isFile) {
            if (tree.fileAttachs.size() > 0) {
                result1 = result1 + " · " + tree.fileAttachs.size() + "个变更";
            }
            return result1;
        } else {
            return (result + " · " + cs.count + "个文件");
        }
    }

    /**
     * Uses the default string form of lastUpdateTime, not the formatted pattern that
     * getFileTreeMsg applies to files.
     */
    public static String getBaseFileMsg(BaseFile file) {
        return file.lastUpdateTime + " · " + getSize(file.fileSize);
    }

    /**
     * Divides by 1024 each time the value is still above 1000, at most three times. Example:
     * 2000000 becomes 1953.125, then about 1.907, giving "1.91M". Output always has two decimals
     * and uses the default locale.
     */
    public static String getSize(double fileSize) {
        double size2 = fileSize;
        String unit = "KB";
        if (size2 > 1000) {
            size2 = size2 / 1024;
            unit = "KB";
        }
        if (size2 > 1000) {
            size2 = size2 / 1024;
            unit = "M";
        }
        if (size2 > 1000) {
            size2 = size2 / 1024;
            unit = "G";
        }
        return String.format("%.2f", size2) + unit;
    }

    /**
     * An UPDATE state shows the download badge and SUCCESS shows the done badge. Every other
     * state, including null, hides the image.
     */
    public static void showSmallImg(ImageView smallImg, BaseFile.LoadType loadType) {
        if (loadType == BaseFile.LoadType.UPDATE) {
            smallImg.setVisibility(View.VISIBLE);
            smallImg.setBackgroundResource(R.drawable.sign_down);
        } else if (loadType == BaseFile.LoadType.UNDOWN || loadType == BaseFile.LoadType.CANCELLED || loadType == null) {
            smallImg.setVisibility(View.GONE);
        } else if (loadType == BaseFile.LoadType.SUCCESS) {
            smallImg.setVisibility(View.VISIBLE);
            smallImg.setBackgroundResource(R.drawable.sign_done);
        } else {
            smallImg.setVisibility(View.GONE);
        }
    }

    /**
     * The view is created hidden and fills its parent with centred text, so callers must make it
     * visible when their list is empty.
     */
    public static TextView createEmptyView(Context context) {
        TextView errorTextView = new TextView(context);
        errorTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorTextView.setGravity(Gravity.CENTER);
        errorTextView.setVisibility(View.GONE);
        errorTextView.setText(MyApplication.getInstance().getResources().getString(R.string.file_frag_list_emprty));
        return errorTextView;
    }

    public static void LogStart(String startMsg) {
        LogUtils.e(startMsg + "  start:");
    }

    /**
     * Logs the milliseconds elapsed since s. For example, a start time 1200 ms earlier logs
     * "<msg>end:1200".
     */
    public static void LogEnd(String startMsg, java.util.Date s) {
        java.util.Date d = new java.util.Date();
        LogUtils.e(startMsg + "end:" + (d.getTime() - s.getTime()));
    }

    /**
     * Returns the lowercase suffix with its dot, for example " a.Jpg " gives ".jpg". It returns ""
     * when there is no dot or the only dot is the first character. fName must not be null.
     */
    public static String getType2(String fName) {
        String result = "";
        String trim = fName.trim();
        int dotIndex = trim.lastIndexOf(".");
        if (dotIndex > 0) {
            result = trim.substring(dotIndex, trim.length()).toLowerCase();
        }
        return result;
    }

    /**
     * Accepts the extension with or without a leading dot, in any letter case. Null or empty input
     * returns false.
     */
    public static boolean openByMupdf(String type) {
        if (type == null || type.equals("")) {
            return false;
        }
        if (type.startsWith(".")) {
            // replaceFirst takes a regular expression, so "." removes whatever character comes
            // first. This is the dot here, because of the startsWith check.
            type = type.replaceFirst(".", "");
        }
        return type.equalsIgnoreCase("pdf") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png");
    }

    /**
     * Matches "dwg" or "dxf", with or without a leading dot, in any case. Null or empty input
     * returns false.
     */
    public static boolean openByCAD(String type) {
        if (type == null || type.equals("")) {
            return false;
        }
        if (type.startsWith(".")) {
            type = type.replaceFirst(".", "");
        }
        return type.equalsIgnoreCase("dwg") || type.equalsIgnoreCase("dxf");
    }

    /**
     * Cuts the name at its last dot, so "a.b.pdf" gives "a.b". A name whose only dot is at index 0
     * is returned unchanged.
     */
    public static String getName(String fName) {
        String result = fName;
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex > 0) {
            result = fName.substring(0, dotIndex);
        }
        return result;
    }

    /**
     * A null item is ignored. A file that is already downloaded opens straight away without any
     * network or login check. Otherwise opening waits for validateNet to approve.
     */
    public static void openFileVersion(final Activity self, final FileVersion item, final boolean isReturn) {
        if (item == null) {
            return;
        }
        // As a side effect, fileIsDownload may reset item.loadType to UNDOWN when the saved file
        // has disappeared.
        final boolean isDownload = fileIsDownload(item);
        if (!isDownload) {
            TukuHelper.validateNet(self, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    TukuHelper.tukuOpenFile(self, item, null, isReturn);
                }
            });
        } else {
            TukuHelper.tukuOpenFile(self, item, null, isReturn);
        }
    }

    /**
     * Unlike openFileVersion there is no null guard, and fileIsDownload dereferences item, so
     * callers must pass a non-null attachment.
     */
    public static void openFileAttach(final Activity self, final FileAttach item, final boolean isReturn) {
        final boolean isDownload = fileIsDownload(item);
        if (!isDownload) {
            TukuHelper.validateNet(self, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    TukuHelper.tukuOpenFile(self, null, item, isReturn);
                }
            });
        } else {
            TukuHelper.tukuOpenFile(self, null, item, isReturn);
        }
    }

    /**
     * Callers pass exactly one of ver or att. If both were given, the attachment's fileId would
     * overwrite the version's. The extras are the only data handed to OpenFileActivity.
     */
    private static void tukuOpenFile(final Activity self, FileVersion ver, FileAttach att, boolean isReturn) {
        Intent intent = new Intent(MyApplication.getInstance(), OpenFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("isReturn", isReturn);
        if (ver != null) {
            intent.putExtra("verId", ver.serverId);
            intent.putExtra("fileId", ver.fileId);
        }
        if (att != null) {
            intent.putExtra("attId", att.serverId);
            intent.putExtra("fileId", att.fileId);
        }

        // A launch failure is logged and also shown to the user, with the exception message in the
        // toast.
        try {
            self.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
            Toast.makeText(self, "打开文件失败[" + e.getMessage() + "]", Toast.LENGTH_SHORT).show();
        }
    }

    // A file marked as downloaded whose local copy is gone is reset to not downloaded
    public static boolean fileIsDownload(BaseFile file) {
        boolean isDownload = false;
        // Only the SUCCESS state counts as downloaded, and only if the file exists at
        // getSavePath(). Every other state returns false.
        if (file.loadType == BaseFile.LoadType.SUCCESS) {
            File oFile = new File(file.getSavePath());
            if (oFile.exists()) {
                isDownload = true;
            } else {
                Toast.makeText(MyApplication.getInstance(), "已下载文件丢失，需要重新下载", Toast.LENGTH_SHORT).show();
                // The reset happens only on this in-memory object and is not saved to the database
                // here.
                file.loadType = BaseFile.LoadType.UNDOWN;
                isDownload = false;
            }
        }
        return isDownload;
    }

    public static boolean isConnect() {
        int result = getConnectType();
        return (result == TukuHelper.WIFICONNECT || result == TukuHelper.W4GCONNECT);
    }

    // Any network other than Wi-Fi is treated as a metered mobile connection
    public static int getConnectType() {
        int result = TukuHelper.NOCONNECT;
        // A value of -1 from NetworkService means there is no active network.
        int type = NetworkService.getNetworkInfoType();
        if (type == -1) {
            result = TukuHelper.NOCONNECT;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            result = TukuHelper.WIFICONNECT;
        } else {
            result = TukuHelper.W4GCONNECT;
        }
        return result;
    }

    /**
     * Callback form for any Context. It calls no() when offline and ok() on Wi-Fi. On mobile data
     * it calls ok() directly when AppConfig.isMobile() is true, and otherwise asks through
     * ShowDialog2. Unlike validateNet it does not check login.
     */
    public static void validateNet2(final Context self, final ICallback listener) {
        int result = TukuHelper.getConnectType();
        if (result == TukuHelper.NOCONNECT) {
            listener.no();
        } else if (result == TukuHelper.WIFICONNECT) {
            listener.ok();
        } else if (result == TukuHelper.W4GCONNECT) {
            if (!AppConfig.isMobile()) {
                ShowDialog2(self, listener, "网络询问", "会使用您的流量，是否继续操作？");
            } else {
                listener.ok();
            }
        }
    }

    // Logs in first if needed; on mobile data asks for confirmation unless the user allowed it in settings
    public static void validateNet(final Activity self, final View.OnClickListener listener) {
        int result = TukuHelper.getConnectType();
        if (result == TukuHelper.NOCONNECT) {
            // When offline only a toast is shown, and the listener is never called.
            Toast.makeText(self, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else if (result == TukuHelper.WIFICONNECT) {
            if (!LoginService.isLogin()) {
                // The listener runs only after the background login succeeds. A failed login is
                // left to BaseRequestCallBack.
                LoginService.loginInBack(self, new BaseRequestCallBack(self) {

                    @Override
                    public boolean onSuccess(String s) {
                        listener.onClick(null);
                        return true;
                    }
                });
            } else {
                listener.onClick(null);
            }
        } else if (result == TukuHelper.W4GCONNECT) {
            if (!LoginService.isLogin()) {
                // On mobile data the login comes first, and the mobile-data confirmation is only
                // asked once login succeeds.
                LoginService.loginInBack(self, new BaseRequestCallBack(self) {

                    @Override
                    public boolean onSuccess(String s) {
                        if (!AppConfig.isMobile()) {
                            TukuHelper.ShowDialog(self, listener, "网络询问", "会使用您的流量，是否继续操作？");
                        } else {
                            listener.onClick(null);
                        }
                        return true;
                    }
                });
            } else if (!AppConfig.isMobile()) {
                ShowDialog(self, listener, "网络询问", "会使用您的流量，是否继续操作？");
            } else {
                listener.onClick(null);
            }

        }
    }

    /**
     * "是" (yes) calls ok() and "否" (no) calls no(). Dismissing the dialog with back or an outside
     * tap calls neither.
     */
    private static void ShowDialog2(Context self, final ICallback listener, String title, String msg) {
        Dialog dialog = new AlertDialog.Builder(self).setIcon(android.R.drawable.btn_star).setTitle(title).setMessage(msg)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.ok();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.no();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * The listener receives a null View, so listeners passed here and to validateNet must not use
     * their argument. Choosing no simply dismisses, and nothing is called back.
     */
    private static void ShowDialog(Activity self, final View.OnClickListener listener, String title, String msg) {
        Dialog dialog = new AlertDialog.Builder(self).setIcon(android.R.drawable.btn_star).setTitle(title).setMessage(msg)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(null);
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    public static void startDownloadListActivity(Context self) {
        Intent i = new Intent(self, DownloadListActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        self.startActivity(i);
    }

    /**
     * Result callback for validateNet2. ok() means the action may proceed, and no() means the
     * device is offline or the user declined mobile data.
     */
    public static interface ICallback {

        void ok();

        void no();
    }

    /**
     * The delete runs only after the user confirms. The activity is handed to DeleteTask, which
     * finishes it when the wipe completes.
     */
    public static void clearDownloadFile(final Activity self) {
        ShowDialog(self, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DeleteTask().execute(self);
            }
        }, "操作提示", "此操作会删除所有已经下载的目录及图纸！确定恢复吗？");
    }


    /**
     * The custom downloader is installed only once. The RGB_565 config, which uses 2 bytes per
     * pixel instead of 4, and the cap at one third of the screen size are reapplied on every call.
     */
    public static BitmapUtils getBitmapUtils(final Context appContext) {
        if (TukuHelper.bitmapUtils == null) {
            TukuHelper.bitmapUtils = new BitmapUtils(appContext);
            // Loads from local paths, assets or the network; network requests carry the session cookie
            TukuHelper.bitmapUtils.configDownloader(new Downloader() {
                @Override
                public long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task) {
                    // Returning -1 tells BitmapUtils the load failed. This happens when the task
                    // is cancelled or its target view is gone.
                    if (task == null || task.isCancelled() || task.getTargetContainer() == null) {
                        return -1;
                    }
                    long result = -1;
                    URLConnection urlConnection = null;
                    BufferedInputStream bis = null;
                    try {
                        long currCount = 0;
                        long fileLen = 0;
                        // The value returned is a cache expiry timestamp. Local files get the
                        // current time plus the default expiry, and assets get Long.MAX_VALUE.
                        // Network images use the server's expiration, or the default when that
                        // time is already past or missing (0).
                        if (uri.startsWith("/")) {
                            FileInputStream fileInputStream = new FileInputStream(uri);
                            // available() serves as the total length for progress reporting on
                            // local files and assets.
                            fileLen = fileInputStream.available();
                            bis = new BufferedInputStream(fileInputStream);
                            result = System.currentTimeMillis() + getDefaultExpiry();
                        } else if (uri.startsWith("assets/")) {
                            // Drops the 7-character "assets/" prefix, so "assets/img/a.png" opens
                            // "img/a.png".
                            InputStream is = getContext().getAssets().open(uri.substring(7, uri.length()));
                            fileLen = is.available();
                            bis = new BufferedInputStream(is);
                            result = Long.MAX_VALUE;
                        } else {
                            urlConnection = new URL(uri).openConnection();
                            List<Cookie> newcookie = MyApplication.getInstance().getCookieStore().getCookies();

                            // Only the first cookie in the application store is sent, as a single
                            // "name=value" header.
                            if (newcookie != null && newcookie.size() > 0) {
                                Cookie cookie = newcookie.get(0);
                                StringBuilder sb = new StringBuilder(20000);
                                sb.append(cookie.getName()).append("=").append(cookie.getValue());
                                urlConnection.setRequestProperty("Cookie", sb.toString());
                            }
                            urlConnection.setConnectTimeout(getDefaultConnectTimeout());
                            urlConnection.setReadTimeout(getDefaultReadTimeout());
                            bis = new BufferedInputStream(urlConnection.getInputStream());
                            result = urlConnection.getExpiration();
                            result = result < System.currentTimeMillis() ? System.currentTimeMillis() + getDefaultExpiry() : result;
                            fileLen = urlConnection.getContentLength();
                        }

                        // Checked again after opening the stream, since connecting can be slow and
                        // the view may have been recycled meanwhile.
                        if (task.isCancelled() || task.getTargetContainer() == null) {
                            return -1;
                        }


                        byte[] buffer = new byte[4096];
                        int len = 0;
                        BufferedOutputStream out = new BufferedOutputStream(outputStream);
                        while ((len = bis.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            currCount += len;
                            // Checked after every 4096-byte chunk. An abort mid-stream returns -1
                            // and leaves partial bytes in outputStream.
                            if (task.isCancelled() || task.getTargetContainer() == null) {
                                return -1;
                            }
                            task.updateProgress(fileLen, currCount);
                        }
                        out.flush();
                    } catch (Throwable e) {
                        result = -1;
                    }
                    finally {
                        // Only the input stream is closed here. outputStream belongs to the
                        // caller, so it is flushed but never closed.
                        IOUtils.closeQuietly(bis);
                    }

                    return result;
                }
            });
        }
        TukuHelper.bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        TukuHelper.bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(MyApplication.getInstance()).scaleDown(3));
        return TukuHelper.bitmapUtils;
    }


    // Loads the drawings of a version together with their steps
    public static List<MyDrawing> getDrawing(long versionId) {
        List<MyDrawing> list = null;
        List<DrawingStep> slist = null;
        DbUtils db = DbHelper.getUtils();
        try {
            // Drawings and steps are loaded in two queries and matched by uuid in a nested loop,
            // which costs drawings × steps comparisons. A database error returns null instead of a
            // partial list.
            list = db.findAll(Selector.from(MyDrawing.class).where(WhereBuilder.b("versionId", "=", versionId)));
            slist = db.findAll(Selector.from(DrawingStep.class).where(WhereBuilder.b("versionId", "=", versionId)));
            if (list != null && slist != null) {
                for (MyDrawing drawing : list) {
                    for (DrawingStep step : slist) {
                        if (drawing.getUuid().equals(step.uuid)) {
                            drawing.getSteps().add(step);
                        }
                    }
                }
            }
        } catch (DbException e) {
            LogUtils.e(e.getMessage());
            return null;
        }
        return list;
    }



    /**
     * Removes the drawing row and every step row that shares its uuid.
     */
    public static void deleteDrawing(MyDrawing drawing) {
        DbUtils db = DbHelper.getUtils();
        try {
            db.delete(MyDrawing.class, WhereBuilder.b("uuid", "=", drawing.getUuid()));
            db.delete(DrawingStep.class, WhereBuilder.b("uuid", "=", drawing.getUuid()));
        } catch (DbException e) {
            LogUtils.e(e.getMessage());
        }

    }

    /**
     * Removes all drawings and steps of one version. A failure is only logged.
     */
    public static void clearDrawingByVersionId(long id) {
        DbUtils db = DbHelper.getUtils();
        try {
            db.delete(MyDrawing.class, WhereBuilder.b("versionId", "=", id));
            db.delete(DrawingStep.class, WhereBuilder.b("versionId", "=", id));
        } catch (DbException e) {
            LogUtils.e(e.getMessage());
        }
    }

    // Rectangles and ovals are stored without their intermediate MOVE steps
    public static void save(List<MyDrawing> saveDrawings) {
        DbUtils db = DbHelper.getUtils();
        try {
            for (MyDrawing drawing : saveDrawings) {
                // Only drawings in the CREATE state are written. The state is switched to SAVE
                // before db.save, so the stored row records SAVE and calling save again skips it.
                if (drawing.getState() == MyDrawing.CREATE) {
                    drawing.setState(MyDrawing.SAVE);
                    db.save(drawing);
                    for (DrawingStep de : drawing.getSteps()) {
                        // Each step takes the drawing's uuid and versionId, which are the keys
                        // that getDrawing, deleteDrawing and clearDrawingByVersionId query on.
                        de.uuid = drawing.getUuid();
                        de.versionId = drawing.versionId;
                        if (drawing.drawingType.equals(MyDrawing.RECT) || drawing.drawingType.equals(MyDrawing.OVAl)) {
                            if (de.step == DrawingStep.MOVE) {
                                continue;
                            } else {
                                db.save(de);
                            }
                        } else {
                            db.save(de);
                        }

                    }
                }
            }
        } catch (DbException e) {
            // A DbException stops the loop. Drawings already saved stay in the database, and the
            // rest are not written.
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the steps. All step rows for the uuid are deleted and the current steps are
     * inserted again with the same MOVE filtering used by save. The drawing row itself is not
     * rewritten.
     */
    public static void updateDrawing(MyDrawing myDrawing) {
        DbUtils db = DbHelper.getUtils();
        try {
            db.delete(DrawingStep.class, WhereBuilder.b("uuid", "=", myDrawing.getUuid()));
            for (DrawingStep de : myDrawing.getSteps()) {
                de.uuid = myDrawing.getUuid();
                de.versionId = myDrawing.versionId;
                if (myDrawing.drawingType.equals(MyDrawing.RECT) || myDrawing.drawingType.equals(MyDrawing.OVAl)) {
                    if (de.step == DrawingStep.MOVE) {
                        continue;
                    } else {
                        db.save(de);
                    }
                } else {
                    db.save(de);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // Removes all downloaded files and cached records, then finishes the calling activity
    private static class DeleteTask extends AsyncTask<Activity, Void, Activity> {

        /**
         * Depth-first delete: children go first, so each directory is empty when it is removed at
         * the end. The results of delete are ignored.
         */
        private void deleteFile(File file) {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                }
                file.delete();
            }
        }

        @Override
        protected Activity doInBackground(Activity... params) {
            // Saved versions are cleared first, then the folders under the save path are deleted,
            // then the database tables, then the in-memory tree cache.
            AppConfig.clearAllVersions();
            String savePath = AppConfig.getFileSavePath();
            // Each folder name is appended directly to savePath, so getFileSavePath must return a
            // path ending with a separator.
            deleteFile(new File(savePath + "errorlog/"));
            deleteFile(new File(savePath + "version/"));
            deleteFile(new File(savePath + "attach/"));
            deleteFile(new File(savePath + "crash/"));
            deleteFile(new File(savePath + "AnnotationImage/"));
            deleteFile(new File(savePath + "BGFiles/"));

            DbUtils db = DbHelper.getUtils();
            try {
                // If one deleteAll throws, the remaining tables are skipped and the error is only
                // logged. The tree cache is still cleared.
                db.deleteAll(DownloadInfo.class);
                db.deleteAll(FileTree.class);
                db.deleteAll(FileAttach.class);
                db.deleteAll(FileVersion.class);
                db.deleteAll(MyDrawing.class);
                db.deleteAll(DrawingStep.class);
                db.deleteAll(RecentlyInfo.class);
                db.deleteAll(BGItem.class);
                db.deleteAll(BGItemPic.class);
                db.deleteAll(BGReminder.class);

            } catch (DbException e) {
                LogUtils.e(e.getMessage());
            }
            TukuService.clearTreeCache();

            // The activity passes through to onPostExecute so it can be finished on the UI thread.
            // execute must be given exactly this activity.
            return params[0];
        }

        @Override
        protected void onPostExecute(Activity result) {
            Toast.makeText(MyApplication.getInstance(), "清除成功！", Toast.LENGTH_SHORT).show();
            // Sets the cleared-data flag after the toast and before finishing the activity.
            AppConfig.setAppClearAllDataFlag(true);
            if (result != null) {
                result.finish();
            }
            super.onPostExecute(result);
        }
    }
}
