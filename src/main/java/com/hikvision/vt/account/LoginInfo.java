/*
 * Holds one login's user name, password, paired Bluetooth address and name, and a pairing code
 * kept as an int. The strings start empty and the code starts at -1, and copyFrom either copies
 * all five fields or restores those defaults.
 */
package com.hikvision.vt.account;

import android.text.TextUtils;
import android.util.Base64;

import com.hikvision.vt.util.ByteUtils;

/**
 * 登录数据类
 */
public class LoginInfo {

    /**
     * 蓝牙设备mac
     */
    private String macAddress;

    /**
     * 蓝牙设备名
     */
    private String btName;

    /**
     * 配网随机码
     * 字符串为base64编码
     */
    private int code;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 密码
     */
    private String password;

    public LoginInfo() {
        this.macAddress = "";
        this.btName = "";
        this.code = -1;
        this.userName = "";
        this.password = "";
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void copyFrom(LoginInfo other) {
        // A null source resets every field to the constructor's defaults.
        if (other == null) {
            this.macAddress = "";
            this.btName = "";
            this.code = -1;
            this.userName = "";
            this.password = "";
        } else {
            this.macAddress = other.macAddress;
            this.btName = other.btName;
            this.code = other.code;
            this.userName = other.userName;
            this.password = other.password;
        }
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public int getCode() {
        return code;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setCode(String code) {
        // An empty or null string maps to -1, the same value a new object starts with.
        if (TextUtils.isEmpty(code)) {
            this.code = -1;
        } else {
            // The decoded bytes are read big-endian and must be exactly four long; "AAABAg=="
            // decodes to 00 00 01 02 and gives 258, while any other length gives 0.
            byte[] bytes = Base64.decode(code, Base64.DEFAULT);
            this.code = ByteUtils.bytesToInt(bytes);
        }
    }
}
