package com.hikvision.vt.message.entity.json;

/**
 * Carries a request's id, method, url and data, each an empty string by default and exposed only
 * through getters.
 */
public class RequestJson {
    private String requestId = "";
    private String method = "";
    private String url = "";
    private String data = "";

    public String getRequestId() {
        return requestId;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }
}
