package com.ralnevio.common.http;

import java.io.Serializable;

/**
 * One exchange between the core and a chip or reader: the core's request and the reply. It
 * travels in broadcasts, so both must be serializable (e.g. byte[] or String).
 */
public class RequestResponseData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What the exchange is for; 1 marks a request waiting for its response. */
    public int command;
    private Object requestData;
    private Object responseData;

    public Object getRequestData() {
        return requestData;
    }

    public void setRequestData(Object requestData) {
        this.requestData = requestData;
    }

    public Object getResponseData() {
        return responseData;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }
}
