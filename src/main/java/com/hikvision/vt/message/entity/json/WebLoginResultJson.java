package com.hikvision.vt.message.entity.json;

/**
 * Holds a login status and error code, fixed at construction and without getters; the tests read
 * both keys from webLogin's argument.
 */
public class WebLoginResultJson {
    private String status = "";
    private String errorcode = "";

    public WebLoginResultJson(String status, String errorcode) {
        this.status = status;
        this.errorcode = errorcode;
    }
}
