// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): a link to a page of the same document.
package com.artifex.mupdfdemo;

public class LinkInfoInternal extends LinkInfo {
    public final int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int p) {
        super(l, t, r, b);
        pageNumber = p;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitInternal(this);
    }
}
