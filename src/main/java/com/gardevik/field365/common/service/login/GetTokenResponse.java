/*
 * Business response that exposes a single bind_token string through a read-only getter.
 */
package com.gardevik.field365.common.service.login;

import com.gardevik.field365.base.BaseBusinessResponse;

public class GetTokenResponse extends BaseBusinessResponse {
    private String bind_token;

    public String getBind_token() {
        return bind_token;
    }
}
