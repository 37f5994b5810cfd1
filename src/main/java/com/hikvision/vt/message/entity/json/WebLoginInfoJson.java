package com.hikvision.vt.message.entity.json;

/**
 * Collects the saved user name, password, uuid, Bluetooth name and language through setters only,
 * each empty by default. The tests read these same keys from the JSON passed to webGetLoginInfo.
 */
public class WebLoginInfoJson {
    private String username = "";
    private String password = "";
    private String uuid = "";
    private String bluetoothname = "";
    private String language = "";

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setBluetoothname(String bluetoothname) {
        this.bluetoothname = bluetoothname;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
