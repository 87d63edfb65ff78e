/*
 * Invite request for the current project. The project id is read from SessionContext when the
 * object is created. Callers must add one manager flag per phone, in the same order.
 */
package com.gardevik.field365.models;

import com.gardevik.field365.common.context.SessionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请加入当前项目的请求：手机号与是否管理员按相同顺序一一对应
 */
public class InviteToProjectCommand {
    private long projectId = SessionContext.getCurrentPrjId();
    private List<String> mobilePhones = new ArrayList<String>();
    private List<Boolean> managers = new ArrayList<Boolean>();

    public void addMobilePhone(String mobilePhone) {
        mobilePhones.add(mobilePhone);
    }

    public void addManager(boolean isManager) {
        managers.add(isManager);
    }
}
