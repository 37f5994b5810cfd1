/*
 * Holds the one LoginInfo shared by the running app, created on first getInstance call under a
 * class lock. Callers swap the whole object with setLoginInfo. clearCredentials blanks only the
 * name and password on the current object and leaves its Bluetooth fields in place.
 */
package com.hikvision.vt.account;

/**
 * 当前登录数据
 */
public class AccountManager {

    private static AccountManager instance = null;

    /**
     * 当前登录数据实体
     */
    private LoginInfo loginInfo = new LoginInfo();

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }

        return instance;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    /**
     * 清除用户名与密码，保留蓝牙设备数据
     */
    public void clearCredentials() {
        loginInfo.setUserName("");
        loginInfo.setPassword("");
    }
}
