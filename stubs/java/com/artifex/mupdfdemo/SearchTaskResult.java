// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): the one current search result (text, page, hit boxes).
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class SearchTaskResult {
    public final String txt;
    public final int pageNumber;
    public final RectF searchBoxes[];
    private static SearchTaskResult singleton;

    public SearchTaskResult(String txt, int pageNumber, RectF searchBoxes[]) {
        this.txt = txt;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public static SearchTaskResult get() {
        return singleton;
    }

    public static void set(SearchTaskResult r) {
        singleton = r;
    }
}
