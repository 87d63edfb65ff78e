/*
 * Request body holding a bind id, a sequence number and a tag of "Android:" plus the app's version
 * name; it can be built only from this package or a subclass.
 */
package com.gardevik.field365.common.service.login;

import com.gardevik.field365.common.tools.OtherTools;

public class SingleLoginReqBody {
    private String bind_id;
    private Long sequence;
    private String tag;

    protected SingleLoginReqBody(){

    }

    protected SingleLoginReqBody(String bindID,long seq){
        bind_id=bindID;
        sequence=seq;
        tag = "Android:" + OtherTools.getPackageInfo().versionName;
    }
}
