/*
 * Connects a WebView page to native code. Every public method carries @JavascriptInterface, so
 * page script can call all of them. Each method passes its argument unchanged to one of two
 * listeners given to the constructor: web-prefixed methods go to Callback and the rest go to
 * Invoker. A call does nothing when its listener is null. Script calls reach these methods on a
 * WebView background thread, not the UI thread, so a listener that touches views has to post its
 * work to the main thread.
 */
package com.hikvision.vt.js;

import android.webkit.JavascriptInterface;

public class JavascriptApi {
    /**
     * Receives the web-prefixed calls; when it is null those calls are silently dropped.
     */
    private Callback mCallBack;
    /**
     * Receives the calls without the web prefix; when it is null those calls are silently dropped.
     */
    private Invoker mInvoke;

    /**
     * Either listener may be null; nothing else in the class assigns these fields, so the
     * listeners stay fixed for the object's lifetime.
     */
    public JavascriptApi(Callback callback, Invoker ivk) {
        this.mCallBack = callback;
        this.mInvoke = ivk;
    }

    /**
     * Has one method per web-prefixed bridge method; each String is the raw text sent by page
     * script, so any parsing falls to the implementation.
     */
    public interface Callback {
        void onGoBack();

        void onModal(String data);

        void onLogin(String data);

        void onLoginInfo(String data);

        void onSendRequest(String data);

        void onAnswer(String data);

        void onException(String data);

        void onBluetooth(String data);

        void onPairBluetooth(String data);
    }

    /**
     * Target of the bridge methods without the web prefix; pairBluetooth receives the address
     * exactly as script sent it.
     */
    public interface Invoker {
        void getBluetooth();

        void getLoginInfo();

        void pairBluetooth(String address);

        void cancelPairBluetooth();

        void sendRequest(String data);

        void login(String data);

        void logout();
    }

    /**
     * Each constant spells out the name of one web-prefixed bridge method, so a method and its
     * constant must be renamed together.
     */
    public static final String WEB_GO_BACK = "webGoBack";

    public static final String WEB_MODAL = "webModal";

    public static final String WEB_LOGIN = "webLogin";

    public static final String WEB_GET_LOGIN_INFO = "webGetLoginInfo";

    public static final String WEB_SEND_REQUEST = "webSendRequest";

    public static final String WEB_ANSWER = "webAnswer";

    public static final String WEB_EXCEPTION = "webException";

    public static final String WEB_GET_BLUETOOTH = "webGetBluetooth";

    public static final String WEB_PAIR_BLUETOOTH = "webPairBluetooth";


    /**
     * Js 调用 Android 返回到上一层
     */
    @JavascriptInterface
    public void webGoBack() {
        // Because of this check, script calls made while no Callback is set are ignored instead of
        // throwing.
        if (mCallBack != null) {
            mCallBack.onGoBack();
        }
    }

    /**
     * Js 调用 Android 切换蒙版显示与隐藏
     */
    @JavascriptInterface
    public void webModal(String data) {
        if (mCallBack != null) {
            mCallBack.onModal(data);
        }
    }

    /**
     * Js 调用 Android 启动登陆
     */
    @JavascriptInterface
    public void webLogin(String data) {
        if (mCallBack != null) {
            mCallBack.onLogin(data);
        }
    }

    /**
     * Js 调用 Android 初始化登陆信息
     */
    @JavascriptInterface
    public void webGetLoginInfo(String data) {
        if (mCallBack != null) {
            mCallBack.onLoginInfo(data);
        }
    }

    /**
     * Js 调用 Android 发送请求
     */
    @JavascriptInterface
    public void webSendRequest(String data) {
        if (mCallBack != null) {
            mCallBack.onSendRequest(data);
        }
    }

    /**
     * Js 调用 Android 返回应答
     */
    @JavascriptInterface
    public void webAnswer(String data) {
        if (mCallBack != null) {
            mCallBack.onAnswer(data);
        }
    }

    /**
     * Js 调用 Android 返回异常
     */
    @JavascriptInterface
    public void webException(String data) {
        if (mCallBack != null) {
            mCallBack.onException(data);
        }
    }

    /**
     * Js 调用 Android 获取蓝牙名称
     */
    @JavascriptInterface
    public void webGetBluetooth(String data) {
        if (mCallBack != null) {
            mCallBack.onBluetooth(data);
        }
    }

    /**
     * Js 调用 Android 获取配对结果
     */
    @JavascriptInterface
    public void webPairBluetooth(String data) {
        if (mCallBack != null) {
            mCallBack.onPairBluetooth(data);
        }
    }

    /**
     * Android 调用 Js 获取蓝牙名称
     */
    @JavascriptInterface
    public void getBluetooth() {
        // Because of this check, script calls made while no Invoker is set are ignored instead of
        // throwing.
        if (mInvoke != null) {
            mInvoke.getBluetooth();
        }
    }

    /**
     * Android 调用 Js 获取配对结果
     */
    @JavascriptInterface
    public void pairBluetooth(String address) {
        if (mInvoke != null) {
            mInvoke.pairBluetooth(address);
        }
    }

    /**
     * Android 调用 Js 取消配对
     */
    @JavascriptInterface
    public void cancelPairBluetooth() {
        if (mInvoke != null) {
            mInvoke.cancelPairBluetooth();
        }
    }

    /**
     * Android 调用 Js 获取登陆信息
     */
    @JavascriptInterface
    public void getLoginInfo() {
        if (mInvoke != null) {
            mInvoke.getLoginInfo();
        }
    }

    /**
     * Android 调用 Js 发送请求
     */
    @JavascriptInterface
    public void sendRequest(String data) {
        if (mInvoke != null) {
            mInvoke.sendRequest(data);
        }
    }

    /**
     * Android 调用 Js 退出登录
     */
    @JavascriptInterface
    public void logout() {
        if (mInvoke != null) {
            mInvoke.logout();
        }
    }

    /**
     * Android 调用 Js 登陆
     */
    @JavascriptInterface
    public void login(String loginInfo) {
        if (mInvoke != null) {
            mInvoke.login(loginInfo);
        }
    }
}
