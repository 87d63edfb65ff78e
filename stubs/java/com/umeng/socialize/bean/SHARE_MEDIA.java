// Stand-in for the Umeng share SDK (a share and sign-in service, not rebuilt): the share platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
