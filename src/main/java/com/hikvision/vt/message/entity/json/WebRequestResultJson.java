/*
 * Packs a request's id, status and result data into strings, turning the given status code into a
 * fixed code and description pair.
 */
package com.hikvision.vt.message.entity.json;

public class WebRequestResultJson {

    /**请求Id**/
    private String requestId = "";
    /**状态码**/
    private String statusCode = "";
    /**状态描述**/
    private String statusString = "";
    /**请求结果**/
    private String data = "";

    /**
     * Null id or data become empty strings, but the setters below store whatever they are given,
     * null included.
     */
    public WebRequestResultJson(String requestId, String statusCode, String data) {
        this.requestId = null == requestId ? "" : requestId;
        this.data = null == data ? "" : data;
        // statusCode must not be null, because switching on a null String throws
        // NullPointerException.
        switch (statusCode) {
            case "200": {
                this.statusCode = "200";
                this.statusString = "OK";
            }
            break;
            case "400": {
                this.statusCode = "400";
                this.statusString = "localError";
            }
            break;
            // Any code other than "200" or "400", for example "500", is stored as "403" with
            // "deviceError".
            default: {
                this.statusCode = "403";
                this.statusString = "deviceError";
            }
            break;
        }

    }

    public String getData() {
        return data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusString() {
        return statusString;
    }


    public void setData(String data) {
        this.data = data;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }
}
