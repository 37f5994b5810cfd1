/*
 * Holds an error type and message as plain strings; without arguments the type stays "1" and the
 * message empty.
 */
package com.hikvision.vt.message.entity.json;

public class WebExceptionJson {
    private String errortype = "1";
    private String message = "";

    public WebExceptionJson() {

    }

    public WebExceptionJson(int type, String message) {
        // The integer type is stored as its decimal text, so 2 becomes "2".
        this.errortype = "" + type;
        this.message = message;
    }

    public String getErrortype() {
        return errortype;
    }

    public String getMessage() {
        return message;
    }

    public void setErrortype(String errortype) {
        this.errortype = errortype;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
