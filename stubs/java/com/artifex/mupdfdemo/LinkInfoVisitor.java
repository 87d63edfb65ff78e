// Stand-in for the MuPDF Android viewer library (com.artifex.mupdfdemo): dispatch on the kind of a link.
package com.artifex.mupdfdemo;

public abstract class LinkInfoVisitor {
    public abstract void visitInternal(LinkInfoInternal li);

    public abstract void visitExternal(LinkInfoExternal li);

    public abstract void visitRemote(LinkInfoRemote li);
}
