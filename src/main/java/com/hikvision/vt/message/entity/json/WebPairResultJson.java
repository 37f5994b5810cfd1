package com.hikvision.vt.message.entity.json;

/**
 * Holds a pairing status and error code, fixed at construction and without getters, matching the
 * status key the tests read from webPairBluetooth.
 */
public class WebPairResultJson {
    private String status = "";
    private String errorcode = "";

    public WebPairResultJson(String status, String errorcode) {
        this.status = status;
        this.errorcode = errorcode;
    }
}
