/*
 * Write-only request body for password login. Callers fill the account, password, token and device
 * details through setters, and nothing in the class reads them back. The field names are therefore
 * all that any serializer sees.
 */
package com.gardevik.field365.common.service.login;

/**
 * 密码登录(validate_type 60)的请求内容
 */
public class FirstLoginReqBody {
    private String account;
    private String bind_token;
    private String password;
    private String product_type;
    private String device_model;
    private String tag;
    private String device_id;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setBind_token(String bind_token) {
        this.bind_token = bind_token;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
