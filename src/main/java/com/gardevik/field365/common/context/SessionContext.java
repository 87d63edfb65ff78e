/*
 * Holds the signed-in user's session in static fields backed by a shared cache: user info, current
 * project id, visible project list, an update flag and ticket2. Getters read memory first and fill
 * it lazily from the cache. The project id and project list are cached under a per-user key built
 * as key + ":" + getUserId(), so both depend on the user being resolvable at the time of the call.
 * setPrjList keeps the current project pointing at a member of the list, and Logout resets the
 * in-memory state and the stored user.
 */
package com.gardevik.field365.common.context;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.cache.ICache;
import com.gardevik.field365.common.cache.ICacheFactory;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.Project;
import com.gardevik.field365.models.UserInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 会话上下文
 */
public class SessionContext {
    /**
     * 单例
     */
    public static SessionContext instance = new SessionContext();

    /**
     * 私有构造
     */
    private SessionContext() {
    }
    /**
     * Writes both memory and cache, so a later getUserInfo can reload the user whenever the static
     * field is null.
     */
    public static void init(UserInfo info) {
        _userInfo = info;
        _cache.setObject(CACHE_KEY_USERINFO, info);
    }

    /**
     * 更新用户信息
     * 
     * @param info
     *            用户信息
     */
    public static void update(UserInfo info) {
        init(info);
    }

    /**
     * 用户信息
     */
    private static UserInfo _userInfo;

    /**
     * 当前项目ID
     */
    private static long _currentPrjId = -1;


    /**
     * 缓存键：用户信息
     */
    private static final String CACHE_KEY_USERINFO = "UserInfo";
    /**
     * 当前工程id
     */
    private static final String CURRENT_PRJ_ID = "GetCurrentProject";
    /**
     * 工程列表
     */
    private static final String PRJ_LIST = "ProjectList";
    /**
     * 缓存键：是否从离线切换了到在线
     */
    private static final String IS_OFF_CHANGE_PRJ_ID = "isoffchangeprjid";
    /**
     * 缓存键：APP新版本标识
     */
    private static final String APP_HAS_UPDATE = "app_has_udapte";
    /**
     * 缓存键：ticket2
     */
    private static final String APP_TICKET2 = "APP_TICKET2";

    /**
     * 缓存实例
     */
    private static ICache _cache = ICacheFactory.getShareCache();

    /**
     * 获取用户信息
     * 
     * @return 用户信息
     */
    public static UserInfo getUserInfo() {

        // Lazy load, so the cache is read only while the in-memory user is null.
        if (_userInfo == null) {
            _userInfo = _cache.getObject(CACHE_KEY_USERINFO, UserInfo.class);
        }
        return _userInfo;
    }

    /**
     * 获取当前用户ID
     * 
     * @return 用户ID
     */
    public static long getUserId() {

        // Returns -1 when no user is found. That -1 then lands in the per-user keys, giving for
        // example "ProjectList:-1".
        UserInfo user = getUserInfo();
        if (user != null) {
            return user.getUserID();
        } else
            return -1L;
    }

    /**
     * 获取当前工程ID
     * 
     * @return 工程ID
     */
    public static long getCurrentPrjId() {

        // -1 marks "not loaded". If the cache also yields -1 for a missing key, the lookup repeats
        // on every call.
        if (_currentPrjId == -1) {
            _currentPrjId = _cache.getLong(CURRENT_PRJ_ID + ":"
                    + getUserId());
        }
        return _currentPrjId;
    }

    /**
     * 设置当前工程ID (默认为在线模式)
     * 
     * @param prjId
     *            工程ID
     */
    public static void setCurrentPrjId(long prjId) {
        setCurrentPrjId(prjId , false);
    }

    /**
     * 设置当前工程id
     * @param prjId  工程id
     * @param isOff  是否离线模式
     */
    public static void setCurrentPrjId(long prjId , boolean isOff) {
        // Non-positive ids and the id already set are ignored, so the offline flag is written only
        // on a real change. For example, with current id 5, setCurrentPrjId(5, true) leaves the
        // flag as it was.
        if (prjId > 0 && _currentPrjId != prjId) {
            _currentPrjId = prjId;
            _cache.set(CURRENT_PRJ_ID + ":"
                    + getUserId(), prjId);
            // The offline flag uses a global key, not a per-user one.
            _cache.set(IS_OFF_CHANGE_PRJ_ID,isOff);
        }
    }

    /**
     * 能看到的工程列表
     */
    private static List<Project> _prjList = new ArrayList<Project>();

    /**
     * 获取当前能看到的工程信息
     * 
     * @return 工程信息
     */
    public static List<Project> getPrjList() {

        // While the list is empty, every call rereads the cache. A cached value that parses to
        // null or to an empty list leaves the empty list in place.
        if (_prjList.size() == 0) {
            String prjList = _cache.getString(PRJ_LIST + ":"
                    + getUserId());
            if (prjList != null) {
                List<Project> cached = JSONHelper.fromJson(
                        prjList, new TypeToken<List<Project>>() {
                        }.getType());
                if (cached != null && cached.size() > 0) {
                    _prjList = cached;
                }
            }
        }
        return _prjList;
    }

    /**
     * 设置当前能看到的工程信息
     * 
     * @param list
     *            工程信息
     */
    public static void setPrjList(List<Project> list) {

        // A null or empty list changes nothing: the old list and the current project stay.
        if (list != null && list.size() > 0) {
            _prjList = list;
            _cache.set(PRJ_LIST + ":" + getUserId(),
                    JSONHelper.toJson(list));
            long prjId = getCurrentPrjId();
            if (prjId != -1) {
                int i = 0, len = list.size();

                // Linear search for the current id. For list ids [7, 9] and current id 4, i
                // reaches 2 == len, so the current project becomes 7.
                while (i < len && list.get(i).getProjectID() != prjId) {
                    i++;
                }

                // 当前工程不在列表中时切换到第一个工程
                if (i == len) {
                    setCurrentPrjId(list.get(0).getProjectID());
                }

            } else {
                // With no known current project, the first entry in the list becomes the default.
                setCurrentPrjId(list.get(0).getProjectID());
            }
        }

    }

    /**
     * Reads only the in-memory fields without loading them. It returns null until both have been
     * filled, and also when the current id is not in the list.
     */
    public static String getCurrentPrjName() {
        if (_prjList.size() != 0 && _currentPrjId != -1) {
            for (Project prj : _prjList) {
                if (prj.getProjectID() == _currentPrjId) {
                    return prj.getProjectName();
                }
            }
        }
        return null;
    }

    /**
     * 退出登录清除缓存信息
     */

    public static void Logout(){
        // Clears the user, the in-memory projects, the session cookie and the sign-in flag;
        // ticket2 and the per-user cached project id and list stay.
        _userInfo=null;
        _cache.clearObject(CACHE_KEY_USERINFO);
        _prjList = new ArrayList<Project>();
        // Resetting to -1 makes the next getCurrentPrjId reread the per-user cache key.
        _currentPrjId = -1;
        MyApplication.getInstance().getCookieStore().clear();
        LoginService.logout();
    }

    /**
     * 存贮全局的应用更新需要状态
     */
    public static void setUpdateState(boolean hasUpdate) {
        // Uses an app-wide key, so the flag is shared across users.
        _cache.set(APP_HAS_UPDATE, hasUpdate);
    }

    public static boolean getUpdateState() {
        // Defaults to false when the flag was never set.
        return _cache.getBoolean(APP_HAS_UPDATE, false);
    }


    /**
     * 缓存ticket2
     * @param result
     */
    public static void setTicket2(String result) {
        _cache.set(APP_TICKET2, result);
    }

    public static String getTicket2() {
        return _cache.getString(APP_TICKET2);
    }

}
