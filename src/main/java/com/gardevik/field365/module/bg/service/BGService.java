package com.gardevik.field365.module.bg.service;

import android.app.Activity;

import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.bg.data.BGItem;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

/**
 * 变更记录服务（最近使用页所需的部分；变更记录模块的完整版本替换此文件）
 */
public class BGService {

    /**
     * 按strId取一条变更记录，没有时为null
     */
    public static BGItem getBgItemFromCache(String strId) {
        try {
            return DbHelper.getUtils().findFirst(Selector.from(BGItem.class).where("strId", "=", strId));
        } catch (DbException e) {
            LogUtils.e(e.getMessage());
            return null;
        }
    }

    /**
     * 打开变更记录
     */
    public static void openBG(Activity ctx, String strId, int mode) {
    }
}
