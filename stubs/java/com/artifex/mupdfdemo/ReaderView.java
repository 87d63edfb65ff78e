// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): only the nested ViewMapper the app names; the app's own reader is Field365ReaderView.
package com.artifex.mupdfdemo;

import android.view.View;

public class ReaderView {

    /** Applied to each page view of a reader (public here: the app overrides it from its own package). */
    public static abstract class ViewMapper {
        public abstract void applyToView(View view);
    }
}
