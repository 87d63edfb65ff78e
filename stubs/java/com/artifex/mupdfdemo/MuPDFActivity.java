// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): the library's document screen, opened with ACTION_VIEW and
// a file path or file URI; it shows the file's name, its page count and its first page from the plain renderer (MuPDFCore).
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        layout.addView(title);
        Uri uri = getIntent().getData();
        String path = uri == null ? null : (uri.getPath() != null ? uri.getPath() : uri.toString());
        try {
            MuPDFCore core = new MuPDFCore(this, path);
            title.setText(new File(path).getName() + " (" + core.countPages() + ")");
            if (core.countPages() > 0) {
                ImageView page = new ImageView(this);
                page.setImageBitmap(core.drawPage(0, 420, 297));
                layout.addView(page);
            }
        } catch (Exception e) {
            title.setText("Cannot open document: " + path);
        }
        setContentView(layout);
    }
}
