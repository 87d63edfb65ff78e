// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): a plain page renderer, no real rendering. A PDF's pages are
// counted from its "/Type /Page" objects and sized from their /MediaBox; each page is drawn as a white sheet with its number.
// A jpg or png is one page showing the picture itself. No links are found on any page.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");
    private static final PointF A4 = new PointF(595, 842);

    private final String path;
    private final boolean image;
    private final List<PointF> sizes = new ArrayList<PointF>();

    public MuPDFCore(Context context, String filename) throws Exception {
        path = filename;
        File file = new File(filename);
        if (!file.isFile()) {
            throw new IOException("Cannot open document: " + filename);
        }
        String lower = filename.toLowerCase();
        image = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
        if (image) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) {
                throw new IOException("Cannot open image: " + filename);
            }
            sizes.add(new PointF(o.outWidth, o.outHeight));
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + filename);
        }
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            // the page's own dictionary holds its /MediaBox; otherwise the inherited one, else A4
            int end = text.indexOf("endobj", m.end());
            int start = text.lastIndexOf(" obj", m.start());
            String dict = text.substring(Math.max(0, start), end < 0 ? text.length() : end);
            Matcher box = MEDIA_BOX.matcher(dict);
            if (!box.find()) {
                box = MEDIA_BOX.matcher(text);
            }
            if (box.find(0)) {
                sizes.add(new PointF(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                        Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))));
            } else {
                sizes.add(new PointF(A4.x, A4.y));
            }
        }
    }

    public String getPath() {
        return path;
    }

    public int countPages() {
        return sizes.size();
    }

    /** The page's size in page units (points for a PDF, pixels for a picture). */
    public PointF getPageSize(int page) {
        PointF s = sizes.get(page);
        return new PointF(s.x, s.y);
    }

    /** A bitmap of width × height with the page drawn over all of it. */
    public Bitmap drawPage(int page, int width, int height) {
        Bitmap bm = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        if (image) {
            Bitmap picture = BitmapFactory.decodeFile(path);
            if (picture != null) {
                canvas.drawBitmap(picture, null, new Rect(0, 0, bm.getWidth(), bm.getHeight()), null);
                picture.recycle();
            }
            return bm;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12, height / 8f));
        canvas.drawText(String.valueOf(page + 1), width / 2f, height / 2f, paint);
        return bm;
    }

    /** Links of a page, in page units: the plain renderer finds none. */
    public LinkInfo[] getPageLinks(int page) {
        return new LinkInfo[0];
    }

    public void onDestroy() {
        sizes.clear();
    }
}
