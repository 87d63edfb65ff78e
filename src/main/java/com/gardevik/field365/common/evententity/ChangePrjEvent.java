/*
 * Two string tags naming the source of a project change: login or a project-list refresh.
 */
package com.gardevik.field365.common.evententity;

/**
 * @ClassName: ChangePrjEvent
 * @Description: 切换工程事件
 */
public class ChangePrjEvent {
    public static final String LOGIN = "login-change-Prj";

    public static final String PRJLIST = "prjList-change-Prj";
}
