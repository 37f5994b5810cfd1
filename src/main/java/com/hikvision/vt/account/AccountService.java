/*
 * Thin front for account data: each method hands its work to the shared AccountStore instance,
 * which saves values in preferences and copies them into the LoginInfo that AccountManager holds.
 */
package com.hikvision.vt.account;

/**
 * 账户Service
 */
public class AccountService {

    public AccountService() {
    }

    /**
     * 清除账号数据
     */
    public void clearAll() {
        AccountStore.getInstance().clearAll();
    }

    /**
     * 保存用户名与密码
     *
     * @param userName 用户名
     * @param password 密码
     */
    public void saveCredentials(String userName, String password) {
        AccountStore.getInstance().saveCredentials(userName, password);
    }

    /**
     * 加载登录数据
     */
    public void loadLoginInfo() {
        // The store fills this object in place, so the values read from preferences land directly
        // in AccountManager's current login data.
        LoginInfo loginInfo = AccountManager.getInstance().getLoginInfo();
        AccountStore.getInstance().loadLoginInfo(loginInfo);
    }

    /**
     * 保存摄像机蓝牙
     *
     * @param mac  蓝牙mac
     * @param name 蓝牙设备名
     */
    public void saveBluetooth(String mac, String name) {
        AccountStore.getInstance().saveBluetooth(mac, name);
    }

    /**
     * 清除本地账号密码
     */
    public void clearCredentials() {
        AccountStore.getInstance().clearCredentials();
    }

}
