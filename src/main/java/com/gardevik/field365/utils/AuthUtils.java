/*
 * Builds account and promotion requests and sends them through HttpHelper's plain post and get,
 * which check DNS but not login, handing results to the caller's callbacks. JSON bodies come from
 * JSONHelper serializing the nested command classes into UTF-8 StringEntity objects; if building
 * the entity fails, the error is only logged and the request is still sent without that body.
 * AuthUtils is a lazily created singleton whose methods use none of its instance fields, so calls
 * do not affect each other.
 */
package com.gardevik.field365.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.gardevik.field365.base.BaseBusinessResponse;
import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.models.CallBackBase;
import com.gardevik.field365.models.UserInfo;
import com.lidroid.xutils.http.RequestParams;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class AuthUtils {
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
    @SuppressLint("TrulyRandom")
    private UserInfo mUserInfo;
    private static AuthUtils instance;

    /**
     * Creates the instance on first call without locking, so two threads calling first at once can
     * each get their own; since no method uses instance state the requests behave the same either
     * way.
     */
    public static AuthUtils getInstance() {
        if (instance == null) {
            instance = new AuthUtils();
        }
        return instance;
    }

    /**
     * mobiles must not be null. Numbers that fail checkCellPhone after fixing are dropped silently
     * and the rest keep their input order, so an all-invalid input still posts an empty array. The
     * caller's cbk receives OnSucceed(true) on success or OnFail with the exception message.
     */
    public void SendSMS(final Activity sender, String[] mobiles,
            final CallBackBase<Boolean> cbk) {
        String post_url = "/api/drawing/Promotion/SendPromotionMessage";
        RequestParams params = new RequestParams();
        SendSMSReqCmd cmd = new SendSMSReqCmd();

        // 格式化电话号码
        List<String> phones = new ArrayList<String>(mobiles.length);
        for (String phone : mobiles) {
            String fixed = UIHelper.fixCellPhone(phone);
            if (UIHelper.checkCellPhone(fixed)) {
                phones.add(fixed);
            }
        }

        cmd.mobilePhones = phones.toArray(new String[0]);
        String contentStr = JSONHelper.toJson(cmd);
        try {
            StringEntity entity = new StringEntity(contentStr, "utf-8");
            params.setBodyEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e("Field365", e.getMessage());
        }

        HttpHelper.post(post_url, params, new BaseRequestCallBack(sender) {
            @Override
            public boolean onException(AppException ex) {
                cbk.OnFail(ex.getMessage());
                return true;
            }

            @Override
            public boolean onSuccess(String t) {
                cbk.OnSucceed(true);
                return true;
            }
        });

    }

    /**
     * A GET whose mobile and type go in the query string; the caller's callback gets the response
     * unchanged.
     */
    public void GetSMS(String phoneNumber, String ruleName,
            final BaseRequestCallBack cbk) {
        String post_url = "/api/account/user/smscode";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mobile", phoneNumber);
        params.addQueryStringParameter("type", ruleName);
        HttpHelper.get(post_url, params, cbk);
    }

    /**
     * cbk must not be null, as its sender is read at once. The wrapper relays onRequestOver,
     * onSuccess and onException to cbk and returns whatever cbk returns, so the caller's handlers
     * decide each outcome.
     */
    public void Register(RegistReqCmd regCmd, final BaseRequestCallBack cbk) {

        final String RegURL = "/api/account/user/register";
        final String cmdJson = JSONHelper.toJson(regCmd);
        RequestParams params = new RequestParams();
        try {
            StringEntity entity = new StringEntity(cmdJson, "utf-8");
            params.setBodyEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e("Field365", e.getMessage());
        }
         HttpHelper.post(RegURL, params, new BaseRequestCallBack(cbk.getSender()) {

             @Override
             public boolean onRequestOver() {
                 return cbk.onRequestOver();
             }

             @Override
             public boolean onSuccess(String result) {
                 return cbk.onSuccess(result);
             }

             @Override
             public boolean onException(AppException ex) {
                 return cbk.onException(ex);
             }

         });
    }

    public class RegistResponse extends BaseBusinessResponse {}


    private void toMainActivity(Activity activity) {
        Dialog dlg = BaseLoadingDialog.getInstance().getDialog(activity, "读取项目中");
        dlg.show();
    }

    /**
     * The content type and charset header are set here, but doSend sets the JSON content type
     * again on non-null params, so the type ends up the same.
     */
    public void ResetPwd(ResetPwdParam resetPwdParam, BaseRequestCallBack cbk) {
        String url = "/api/account/user/resetpassword";
        RequestParams params = new RequestParams();
        params.setContentType("application/json");
        params.setHeader("charset", "utf-8");
        String jsonText =JSONHelper.toJson(resetPwdParam);
        try {
            StringEntity entity = new StringEntity(jsonText, "utf-8");
            params.setBodyEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e("Field365", e.getMessage());
        }

        HttpHelper.post(url, params, cbk);
    }

    private AuthUtils() {};

    /**
     * Body of the promotion request; SendSMS sets only mobilePhones, after filtering.
     */
    class SendSMSReqCmd implements Serializable{
        public String[] mobilePhones;
    }

    class updateInfo {
        public String email;
        public String user_name;
    }

    public static class VerifyCodeCmd {
        public String mobile;
        public String type;
        public String code;

    }

    /**
     * Registration payload serialized by Register. Being an inner class, it needs an enclosing
     * instance, e.g. AuthUtils.getInstance().new RegistReqCmd().
     */
    public class RegistReqCmd {
        private String email;
        private String mobile;
        private String user_name;
        private String password;
        private String confirm_pwd;
        private boolean is_web;
        private String code_index;
        private String code;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getConfirm_pwd() {
            return confirm_pwd;
        }

        public void setConfirm_pwd(String confirm_pwd) {
            this.confirm_pwd = confirm_pwd;
        }

        public boolean isIs_web() {
            return is_web;
        }

        public void setIs_web(boolean is_web) {
            this.is_web = is_web;
        }

        public String getCode_index() {
            return code_index;
        }

        public void setCode_index(String code_index) {
            this.code_index = code_index;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

    }

    public class ResetPwdParam {
        private String mobile;

        private String password;

        private String verifyCode;

        /**
         * Argument order is mobile, verifyCode, password, unlike the field order; swapping the
         * last two would send the code as the password.
         */
        public ResetPwdParam(String mobile, String verifyCode, String password){
            this.mobile = mobile;
            this.password = password;
            this.verifyCode = verifyCode;
        }

        public String getVerifyCode() {
            return verifyCode;
        }

        public void setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
