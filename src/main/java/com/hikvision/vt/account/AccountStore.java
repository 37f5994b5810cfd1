/*
 * Saves the login user name and password and the paired Bluetooth address and name in preferences,
 * and keeps AccountManager's LoginInfo in step with them. User name and password pass through
 * MobileUtility's AES-CBC encryption on save and are decrypted on load, while the Bluetooth values
 * are stored as plain text. Every public method is synchronized on the one instance, so each save,
 * load or clear runs whole before the next one starts.
 */
package com.hikvision.vt.account;

import android.content.Context;
import android.text.TextUtils;

import com.hik.mobileutility.MobileUtility;
import com.hikvision.vt.app.MyApp;
import com.hikvision.vt.util.SharedPrefs;

/**
 * 账户/登录数据存储
 */
class AccountStore {

    private static AccountStore instance = null;

    /**
     * Creates the single instance on first use, taking the class lock only while the instance is
     * still null.
     */
    public static AccountStore getInstance() {
        if (instance == null) {
            synchronized (AccountStore.class) {
                if (instance == null) {
                    instance = new AccountStore();
                }
            }
        }

        return instance;
    }

    /**
     * 加载登录数据
     *
     * @param loginInfo 登录数据实体
     */
    public synchronized void loadLoginInfo(LoginInfo loginInfo) {
        Context context = MyApp.getInstance().getApplicationContext();

        String user = (String) SharedPrefs.get(context, "user", "");
        // An absent or empty stored value gives an empty name without calling the decryptor.
        if (TextUtils.isEmpty(user)) {
            loginInfo.setUserName("");
        } else {
            loginInfo.setUserName(MobileUtility.getInstance().AES_CBC_Decrypt(user, ""));
        }

        String password = (String) SharedPrefs.get(context, "password", "");
        if (TextUtils.isEmpty(password)) {
            loginInfo.setPassword("");
        } else {
            loginInfo.setPassword(MobileUtility.getInstance().AES_CBC_Decrypt(password, ""));
        }

        // Absent keys read back as empty strings through the default value.
        String macAddress = (String) SharedPrefs.get(context, "bt_mac_address", "");
        loginInfo.setMacAddress(macAddress);

        String name = (String) SharedPrefs.get(context, "bt_name", "");
        loginInfo.setBtName(name);
    }

    /**
     * 保存用户名与密码
     *
     * @param userName 用户名
     * @param password 密码
     */
    public synchronized void saveCredentials(String userName, String password) {
        Context context = MyApp.getInstance().getApplicationContext();

        // Preferences are written first and the in-memory login data second, so a later
        // loadLoginInfo returns the same values just set.
        SharedPrefs.put(context, "user", MobileUtility.getInstance().AES_CBC_Encrypt(userName, ""));
        SharedPrefs.put(context, "password", MobileUtility.getInstance().AES_CBC_Encrypt(password, ""));

        AccountManager.getInstance().getLoginInfo().setUserName(userName);
        AccountManager.getInstance().getLoginInfo().setPassword(password);
    }

    /**
     * 清除账号登录数据
     */
    public synchronized void clearAll() {
        Context context = MyApp.getInstance().getApplicationContext();

        // Each key is removed only when present, so no editor is opened for a key that was never
        // stored.
        if (SharedPrefs.contains(context, "user")) {
            SharedPrefs.remove(context, "user");
        }

        if (SharedPrefs.contains(context, "password")) {
            SharedPrefs.remove(context, "password");
        }

        if (SharedPrefs.contains(context, "bt_mac_address")) {
            SharedPrefs.remove(context, "bt_mac_address");
        }

        if (SharedPrefs.contains(context, "bt_name")) {
            SharedPrefs.remove(context, "bt_name");
        }

        // Replacing the object instead of editing it leaves empty strings and a code of -1, the
        // same as a fresh LoginInfo.
        AccountManager.getInstance().setLoginInfo(new LoginInfo());
    }

    /**
     * 保存摄像机蓝牙
     *
     * @param mac  蓝牙mac
     * @param name 蓝牙设备名
     */
    public synchronized void saveBluetooth(String mac, String name) {
        Context context = MyApp.getInstance().getApplicationContext();

        // Mac and name are stored unencrypted under their own keys, which clearAll removes but
        // clearCredentials leaves in place.
        SharedPrefs.put(context, "bt_mac_address", mac);
        SharedPrefs.put(context, "bt_name", name);

        AccountManager.getInstance().getLoginInfo().setMacAddress(mac);
        AccountManager.getInstance().getLoginInfo().setBtName(name);

    }

    /**
     * 清本地账号密码
     */
    public synchronized void clearCredentials() {
        Context context = MyApp.getInstance().getApplicationContext();

        if (SharedPrefs.contains(context, "user")) {
            SharedPrefs.remove(context, "user");
        }

        if (SharedPrefs.contains(context, "password")) {
            SharedPrefs.remove(context, "password");
        }

        AccountManager.getInstance().clearCredentials();
    }

}
