/*
 * Business response whose only payload is the data string returned by getData.
 */
package com.gardevik.field365.common.service.oss;

import com.gardevik.field365.base.BaseBusinessResponse;

public class GetTicket2Response extends BaseBusinessResponse {
    private String data;

    public String getData() {
        return data;
    }

}
