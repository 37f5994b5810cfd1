/*
 * Hosts a WebView page and links it to a Bluetooth device. The page calls the Invoker through the
 * JavascriptApi exposed as "App". Results go back through the Callback, which turns each one into
 * a javascript: URL run on the WebView. Bluetooth events reach the receive and state listeners set
 * in initBluetooth, which route each action name to a handler that moves the shared static
 * appStatus. A connection runs in order: connect, send a LoginMessage carrying a key pair, take
 * the RSA-encrypted AES key ("user_check_1"), then send AES-encrypted credentials and read the
 * login state ("user_check_2"). A Handler loops two timed messages: discovery while status is 0,
 * and a heartbeat while logged in.
 */
package com.hikvision.vt.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hikvision.vt.R;
import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.AccountService;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.bluetooth.BluetoothApi;
import com.hikvision.vt.bluetooth.BluetoothImpl;
import com.hikvision.vt.bluetooth2.DeviceItem;
import com.hikvision.vt.js.JavascriptApi;
import com.hikvision.vt.message.ErrorMessages;
import com.hikvision.vt.message.MessageParser;
import com.hikvision.vt.message.WebResponses;
import com.hikvision.vt.message.entity.command.AlarmMessage;
import com.hikvision.vt.message.entity.command.BaseMessage;
import com.hikvision.vt.message.entity.command.HeartBeatMessage;
import com.hikvision.vt.message.entity.command.LoginMessage;
import com.hikvision.vt.message.entity.command.RequestMessage;
import com.hikvision.vt.message.entity.json.LoginJson;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.CryptoUtil;
import com.hikvision.vt.util.Logger;
import com.hikvision.vt.util.ScreenUtil;

import java.util.ArrayList;

public class MainActivity extends Activity {

    // APP状态
    // 0-无蓝牙连接 1-正在配对蓝牙 2-未登录 3-已登录 4-未登录时自动重连 5-已登录时自动重连
    private static int appStatus = 0;
    /**
     * Cleared on the UI thread in onDestroy; callJs checks it so calls made afterwards are
     * dropped.
     */
    private WebView webView;
    /**
     * Created by initJsApi (called from initWebView) before initBluetooth installs the listeners
     * that use it.
     */
    private JavascriptApi jsApi;
    // 蓝牙控制接口
    private BluetoothApi bluetoothManager;
    // 用户操作
    private final AccountService userSession = new AccountService();
    // 搜索次数和心跳次数
    private int discoverCount = 0, heartbeatCount = 0;
    // 定时发现蓝牙消息和定时心跳消息
    private static Handler handler;
    // 是否忽略蓝牙丢失消息
    private boolean suppressLostError = false;
    // onStop之后是否屏蔽下一次返回键事件
    private boolean backKeyPending = false;
    /**
     * Request code for the enable-Bluetooth intent started in onStart and matched in
     * onActivityResult; as a final int with a constant initializer it can serve as a switch case
     * label.
     */
    private final int requestEnableBluetooth = 1;

    /***************************************************************
     * 蓝牙连接和断开
     ***************************************************************/

    /**
     * 蓝牙连接成功后，缓存Mac地址和名称
     */
    private void onBluetoothConnected(String address) {

        Logger.info("[\u84dd\u7259\u8fde\u63a5] \u6210\u529f\uff01");

        // A null device aborts pairing: the flag is set before disconnecting so the drop this
        // causes is not reported as a lost link, and the page gets a failed pair result instead.
        DeviceItem deviceItem = bluetoothManager.createDevice(address);

        if (deviceItem == null) {
            suppressLostError = true;
            bluetoothManager.disconnect();
            jsApi.webPairBluetooth(WebResponses.buildPairResult(false));
            return;
        }

        BluetoothDevice device = deviceItem.getDevice();

        userSession.saveBluetooth(device.getAddress(), device.getName());

        // First handshake step. The reply arrives as action "user_check_1" and goes to
        // handleAesKeyResponse, which decrypts the returned AES key with RSA; a timeout goes to
        // onAesKeyTimeout. If the send fails, pairing is abandoned the same way as a missing
        // device.
        LoginMessage sendMsg1 = new LoginMessage(CryptoUtil.generateKeyPair());

        if (!bluetoothManager.sendMessage(sendMsg1)) {
            suppressLostError = true;
            bluetoothManager.disconnect();
            jsApi.webPairBluetooth(WebResponses.buildPairResult(false));
        } else {
            // Statuses 4 and 5 are kept so the reply handlers still know this link is an automatic
            // reconnect; a manual pairing now counts as connected but not logged in.
            if (appStatus != 4 && appStatus != 5) {
                appStatus = 2;
            }
        }
    }

    /***************************************************************
     * JS函数调用
     ***************************************************************/
    private void callJs(final String func, final String param) {
        // Calls arriving after onDestroy has cleared the view do nothing.
        if (webView == null) {
            return;
        }
        // WebView methods must run on the view's own thread, and posting makes that hold whatever
        // thread calls in. param is inserted raw, so it must already be a valid JavaScript
        // expression: func "webLogin" with param "x" gives "javascript:webLogin(x)", and an empty
        // param gives "webGoBack()".
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + func + "(" + param + ")");
            }
        });
    }

    /***************************************************************
     * 协议交互，收返回消息
     ***************************************************************/
    private void handleResponse(final String requestId, final byte[] data) {

        // requestId is the Bluetooth action name, which is how the reply is matched back to the
        // page's request.
        final RequestMessage msg = new RequestMessage(requestId, data);

        Logger.warn("\u8fd4\u56de\u7684\u6d88\u606f = " + msg.getContentText());
        // 校验不正确，返回错误码
        if (!msg.isCompressedLengthValid()) {
            // Length is checked before the checksum; each failure answers the page with an empty
            // body and its own code, 1002 for length and 1003 for checksum.
            Logger.debug("\u6d88\u606f\u5185\u5bb9\u957f\u5ea6\u4e0d\u7b26");
            jsApi.webSendRequest(WebResponses.buildRequestResult(requestId, "", 1002));
            return;
        }

        if (!msg.isCompressedChecksumValid()) {
            Logger.debug("\u6d88\u606f\u6821\u9a8c\u548c\u4e0d\u6b63\u786e");
            jsApi.webSendRequest(WebResponses.buildRequestResult(requestId, "", 1003));
            return;
        }

        // State 6 is sent to the page as an expired-user exception rather than as a request
        // result; handleHeartbeat maps the same state the same way.
        switch (msg.getState()) {
            case 6:
                Logger.debug("\u7528\u6237\u4e0d\u5b58\u5728");
                jsApi.webException(WebResponses.buildException(ErrorMessages.ERROR_CODE_USER_EXPIRED));
                break;
            default:
                // 剥离url
                byte[] bytes = msg.getContent();
                // The sequence field gives the length of a URL prefix at the front of the content,
                // and only the bytes after it go to the page. With 40 content bytes and sequence
                // 12, the body is 28 bytes. A sequence below 0 or above 40 is answered with code
                // 1002 before arraycopy could throw.
                int offset = msg.getSequence();
                if (offset < 0 || offset > bytes.length) {
                    Logger.debug("\u6d88\u606f\u5185\u5bb9\u957f\u5ea6\u4e0d\u7b26");
                    jsApi.webSendRequest(WebResponses.buildRequestResult(requestId, "", 1002));
                    break;
                }
                byte[] buffer = new byte[bytes.length - offset];
                System.arraycopy(bytes, offset, buffer, 0, buffer.length);

                String content = ByteUtils.bytesToString(buffer);
                Logger.warn("\u4fe1\u4ee4\u72b6\u6001 = " + msg.getState() + " \u5185\u5bb9\u957f\u5ea6 = " + bytes.length + " url\u957f\u5ea6 = " + offset + " \u53bb\u6389url\u957f\u5ea6 = " + buffer.length);
                // The signalling state is passed through as the result code.
                jsApi.webSendRequest(WebResponses.buildRequestResult(requestId, content, msg.getState()));
                break;
        }
    }

    /**
     * 用户校验第一步：处理AES秘钥返回数据。
     */
    private void handleAesKeyResponse(byte[] data) {

        Logger.info("[\u7528\u6237\u6821\u9a8c1] \u5904\u7406AES\u79d8\u94a5\u8fd4\u56de\u6570\u636e");

        LoginMessage loginMessage = new LoginMessage();

        // An empty array means the reply carried no usable key.
        byte[] encryptedAesKey = loginMessage.extractResponseContent(data);

        if (encryptedAesKey.length == 0) {
            // During an automatic reconnect (4 or 5) the flag is cleared, so the disconnect below
            // is reported to the page as a lost connection. During manual pairing the flag is set,
            // so that disconnect stays silent and the page gets a failed pair result directly.
            if (appStatus == 4 || appStatus == 5) {
                Logger.debug("\u83b7\u53d6AES\u79d8\u94a5\u5931\u8d25 - \u6062\u590d\u8fde\u63a5");
                suppressLostError = false;
            } else {
                Logger.debug("\u83b7\u53d6AES\u79d8\u94a5\u5931\u8d25 - \u624b\u52a8\u8fde\u63a5");
                suppressLostError = true;
                jsApi.webPairBluetooth(WebResponses.buildPairResult(false));
            }
            bluetoothManager.disconnect();
        } else {
            // 使用RSA密钥解密
            byte[] aesKey = CryptoUtil.rsaDecrypt(encryptedAesKey);
            // 保存生成的AES秘钥
            CryptoUtil.setAesKey(aesKey);

            // 软件正在从后台切换到前台，发送用户名密码
            if (appStatus == 5) {
                // The key was stored above so login() can later encrypt with
                // CryptoUtil.getAesKey(). Status 5 means a session is being restored, so the
                // stored credentials are encrypted with the new key and sent at once; the reply
                // goes to handleLoginResponse.
                LoginInfo loginInfo = AccountManager.getInstance().getLoginInfo();
                byte[] userNameEnc = CryptoUtil.aesEncrypt(ByteUtils.stringToBytes(loginInfo.getUserName()), aesKey);
                byte[] passwordEnc = CryptoUtil.aesEncrypt(ByteUtils.stringToBytes(loginInfo.getPassword()), aesKey);
                LoginMessage msg = new LoginMessage(userNameEnc, passwordEnc);
                // A failed send drops the link with the flag cleared, so a lost-connection
                // callback that follows is reported to the page.
                if (!bluetoothManager.sendMessage(msg)) {
                    Logger.debug("");
                    Logger.warn("\u81ea\u52a8\u767b\u5f55\u7b2c\u4e00\u6b65\u5931\u8d25");
                    suppressLostError = false;
                    bluetoothManager.disconnect();
                }
            }
            else if (appStatus == 4) {
                // Status 4 has no session to restore, so only the modal opened in onStart is
                // closed; the user logs in later through login().
                jsApi.webModal(WebResponses.buildModal(false));
            } else {
                // 蓝牙配对界面，蓝牙连接成功，隐藏蓝牙配对界面
                jsApi.webPairBluetooth(WebResponses.buildPairResult(true));
            }
        }
    }

    /**
     * Second handshake step, for the "user_check_2" reply; state 1 means success and moves
     * appStatus to 3. An automatic re-login (5) tells the page nothing on success except closing
     * the modal, and drops the link on failure. A manual login forwards the state to the page
     * either way and stays connected.
     */
    private void handleLoginResponse(byte[] data) {

        Logger.info("[\u7528\u6237\u6821\u9a8c2] \u5904\u7406\u767b\u5f55\u8fd4\u56de\u6570\u636e");

        LoginMessage loginMessage = new LoginMessage();
        loginMessage.handleLoginResponse(data);

        int state = loginMessage.getState();

        if (appStatus == 5) {
            if (state != 1) {
                suppressLostError = false;
                bluetoothManager.disconnect();
            } else {
                jsApi.webModal(WebResponses.buildModal(false));
                appStatus = 3;
            }
            Logger.warn("\u81ea\u52a8\u767b\u5f55\u7b2c\u4e8c\u6b65\u7ed3\u679c = " + (state == 1));
        } else {
            jsApi.webLogin(WebResponses.buildLoginResult(state));
            if (state == 1) {
                appStatus = 3;
            }
        }
    }

    /**
     * 注册web端接口实现
     */
    private void initJsApi() {
        // Each Callback method passes its string unchanged as the argument of the page function
        // with the matching name, through callJs.
        JavascriptApi.Callback callback = new JavascriptApi.Callback() {
            @Override
            public void onGoBack() {
                callJs("webGoBack", "");
            }

            @Override
            public void onBluetooth(String data) {
                callJs("webGetBluetooth", data);
            }

            @Override
            public void onPairBluetooth(String data) {
                callJs("webPairBluetooth", data);
            }

            @Override
            public void onSendRequest(String data) {
                callJs("webSendRequest", data);
            }

            @Override
            public void onLoginInfo(String data) {
                callJs("webGetLoginInfo", data);
            }

            @Override
            public void onLogin(String data) {
                callJs("webLogin", data);
            }

            @Override
            public void onException(String data) {
                callJs("webException", data);
            }

            @Override
            public void onModal(String data) {
                callJs("webModal", data);
            }

            @Override
            public void onAnswer(String data) {
                callJs("webAnswer", data);
            }
        };

        // The Invoker receives the page's calls, passed in through the JavascriptApi that
        // initWebView exposes as "App".
        JavascriptApi.Invoker invoker = new JavascriptApi.Invoker() {
            /**
             * 获取蓝牙设备
             */
            @Override
            public void getBluetooth() {
                Logger.debug("getBluetooth");
                // Answers at once with the devices cached so far; an active search is restarted so
                // a new discovery pass begins instead of the current one running out.
                ArrayList<DeviceItem> devices = bluetoothManager.getDevices();
                jsApi.webGetBluetooth(WebResponses.buildDeviceList(devices));

                // 如果正在搜索蓝牙，取消搜索，再开始搜索一次。
                if (bluetoothManager.isSearching()) {
                    bluetoothManager.stopSearch();
                    bluetoothManager.startSearch();
                }
            }

            /**
             * 配对蓝牙
             */
            @Override
            public void pairBluetooth(String address) {
                Logger.debug("pairBluetooth \u84dd\u7259\u914d\u5bf9\uff0cmac\u5730\u5740 = " + address);

                // A missing device is reported as a failed pair right away. Otherwise status 1 is
                // set and the outcome comes later through onConnected or onDisconnected.
                DeviceItem deviceItem = bluetoothManager.createDevice(address);

                // 获取设备
                if (deviceItem == null || deviceItem.getDevice() == null) {
                    jsApi.webPairBluetooth(WebResponses.buildPairResult(false));
                } else {
                    appStatus = 1;
                    // 连接蓝牙
                    bluetoothManager.connect(deviceItem.getDevice());
                }
            }

            /**
             * 取消配对
             */
            @Override
            public void cancelPairBluetooth() {
                Logger.debug("cancelPairBluetooth \u53d6\u6d88\u914d\u5bf9\uff0c\u6e05\u7a7a\u4fdd\u5b58\u7684\u8bbe\u5907\u4fe1\u606f");
                //  忽略断开连接的错误提示信息
                suppressLostError = true;
                bluetoothManager.disconnect();
                // Clearing the session and returning to status 0 makes the 15 s timer start
                // discovery again.
                userSession.clearAll();
                appStatus = 0;
            }

            /**
             * 发送请求
             */
            @Override
            public void sendRequest(String msg) {

                Logger.error("sendRequest\uff1amsg = " + msg);

                final BaseMessage requestMessage = MessageParser.buildRequestMessage(msg);

                // On a failed send, one retry runs after 2000 ms on a new Handler tied to the
                // calling thread's Looper. Only when the retry also fails does the page get code
                // 1007, keyed by the message type. On success nothing is answered here; the reply
                // comes through onDataReceived.
                if (!bluetoothManager.sendMessage(requestMessage)) {
                    // 发送失败，延时两秒重试一次
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!bluetoothManager.sendMessage(requestMessage)) {
                                Logger.warn("\u53d1\u9001\u5931\u8d25");
                                jsApi.webSendRequest(WebResponses.buildRequestResult(requestMessage.getType(), "", 1007));
                            }
                        }
                    }, 2000);
                }
            }

            /**
             * 获取登录信息
             */
            @Override
            public void getLoginInfo() {
                Logger.debug("getLoginInfo");
                jsApi.webGetLoginInfo(WebResponses.buildLoginInfo());
            }

            /**
             * 登录
             */
            @Override
            public void login(String loginInfo) {
                Logger.debug("login");

                // Encryption uses the AES key stored by handleAesKeyResponse, so this works only
                // after the first handshake step has succeeded. A failed send is reported as login
                // result 1007; otherwise the result arrives in handleLoginResponse.
                LoginJson loginJson = MessageParser.parseLoginJson(loginInfo);
                // 保存用户名密码
                userSession.saveCredentials(loginJson.getUsername(), loginJson.getPassword());

                // 已有AES密钥
                byte[] aesKey = CryptoUtil.getAesKey();
                byte[] userNameEnc = CryptoUtil.aesEncrypt(ByteUtils.stringToBytes(loginJson.getUsername()), aesKey);
                byte[] passwordEnc = CryptoUtil.aesEncrypt(ByteUtils.stringToBytes(loginJson.getPassword()), aesKey);

                LoginMessage msg = new LoginMessage(userNameEnc, passwordEnc);

                if (!bluetoothManager.sendMessage(msg)) {
                    Logger.warn("\u53d1\u9001\u5931\u8d25");
                    jsApi.webLogin(WebResponses.buildLoginResult(1007));
                }
            }

            /**
             * 登出
             */
            @Override
            public void logout() {
                Logger.debug("logout");
                // Only the credentials are cleared; the link and cached device stay, and status 2
                // keeps the heartbeat timer from sending.
                userSession.clearCredentials();
                appStatus = 2;
            }

        };
        jsApi = new JavascriptApi(callback, invoker);
    }

    /***************************************************************
     * 其他协议消息返回
     ***************************************************************/
    private void handleHeartbeat(byte[] data) {
        // Other states are only logged.
        HeartBeatMessage msg = new HeartBeatMessage(data);
        if (msg.getState() == 6) {
            jsApi.webException(WebResponses.buildException(ErrorMessages.ERROR_CODE_USER_EXPIRED));
        }
        Logger.debug("\u5fc3\u8df3\u5305\u8fd4\u56de\u4fe1\u4ee4\u72b6\u6001 = " + msg.getState());
    }

    /***************************************************************
     * 蓝牙收发逻辑
     ***************************************************************/
    private void initBluetooth() {
        // A device without Bluetooth only gets a toast; setup continues.
        bluetoothManager = new BluetoothImpl();

        // 检测是否拥有蓝牙
        if (!bluetoothManager.isBluetoothSupported()) {
            Toast.makeText(this, "\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259", Toast.LENGTH_SHORT).show();
        }

        // 设置搜索、连接、发现等消息监听
        bluetoothManager.setReceiveListener(new BluetoothApi.ReceiveListener() {
            @Override
            public void onReceiveFailed(String action) {
                // Timeouts of the two handshake steps have their own handlers. Heartbeat and alarm
                // timeouts are ignored, and any other action is a page request that is answered
                // with code 1001.
                switch (action) {
                    case "user_check_1":
                        onAesKeyTimeout();
                        break;
                    case "user_check_2":
                        onLoginTimeout();
                        break;
                    case "heart_beat":
                    case "alarm_call":
                        break;
                    default:
                        jsApi.webSendRequest(WebResponses.buildRequestResult(action, "", 1001));
                }
            }

            @Override
            public void onDataReceived(String action, byte[] data) {
                // Replies are routed by action name: the two handshake steps, the heartbeat,
                // unsolicited alarms, and anything else as the reply to a page request.
                switch (action) {
                    case "user_check_1":
                        handleAesKeyResponse(data);
                        break;
                    case "user_check_2":
                        handleLoginResponse(data);
                        break;
                    case "heart_beat":
                        handleHeartbeat(data);
                        break;
                    case "alarm_call":
                        handleAlarm(data);
                        break;
                    default:
                        handleResponse(action, data);
                        break;
                }
            }
        });

        // 设置蓝牙连接或断开的监听
        bluetoothManager.setStateListener(new BluetoothApi.StateListener() {
            @Override
            public void onConnectionLost() {
                onBluetoothLost();
            }

            @Override
            public void onConnected(String address) {
                onBluetoothConnected(address);
            }

            @Override
            public void onDisconnected(String address) {
                // A disconnect is handled as a failed connection attempt, unlike onConnectionLost,
                // which goes through the suppress flag.
                onBluetoothConnectFailed();
            }
        });

        bluetoothManager.registerListeners();
    }

    /***************************************************************
     * 自动消息回调
     ***************************************************************/

    // 收到报警消息
    private void handleAlarm(byte[] data) {
        Logger.debug("\u6536\u5230\u62a5\u8b66\u4e0a\u4f20\u6d88\u606f");
        // The alarm text is forwarded to the page as an answer; nothing is sent back to the
        // device.
        AlarmMessage msg = new AlarmMessage(data);
        jsApi.webAnswer(WebResponses.buildAnswer(msg.getContentText()));
    }

    /***************************************************************
     * 蓝牙连接或丢失
     ***************************************************************/

    private void onBluetoothConnectFailed() {
        Logger.warn("[\u84dd\u7259\u8fde\u63a5] \u5931\u8d25\uff01");
        // During an automatic reconnect the page gets a disconnect error and its modal closes;
        // otherwise the pairing screen gets a failure. Either way status 0 lets the timer resume
        // discovery.
        if (appStatus == 4 || appStatus == 5) {
            jsApi.webException(WebResponses.buildException(ErrorMessages.ERROR_CODE_BLUETOOTH_DISCONNECTED));
            jsApi.webModal(WebResponses.buildModal(false));
        } else {
            jsApi.webPairBluetooth(WebResponses.buildPairResult(false));
        }
        appStatus = 0;
    }

    private void onBluetoothLost() {
        Logger.warn("[\u84dd\u7259\u8fde\u63a5] \u4e22\u5931\uff01");
        // 主动断开蓝牙前会设置忽略标记，此时忽略断开事件
        if (suppressLostError) {
            Logger.debug("\u5ffd\u7565\u84dd\u7259\u4e22\u5931\u9519\u8bef\u4fe1\u606f\uff0cappStatus = " + appStatus);
            // The flag is one-shot: clearing it here means a later, unplanned loss is reported
            // again.
            suppressLostError = false;
        } else {
            jsApi.webException(WebResponses.buildException(ErrorMessages.ERROR_CODE_BLUETOOTH_DISCONNECTED));
            jsApi.webModal(WebResponses.buildModal(false));
            appStatus = 0;
        }
    }

    /***************************************************************
     * 登录
     ***************************************************************/

    private void onAesKeyTimeout() {
        Logger.warn("[\u7528\u6237\u6821\u9a8c\u8d85\u65f61] \u83b7\u53d6AES\u79d8\u94a5");
        // Same split as an empty key reply: a reconnect reports a disconnect and closes the modal,
        // while manual pairing reports a failed pair with the flag set so the disconnect below
        // stays silent.
        if (appStatus == 4 || appStatus == 5) {
            jsApi.webException(WebResponses.buildException(ErrorMessages.ERROR_CODE_BLUETOOTH_DISCONNECTED));
            jsApi.webModal(WebResponses.buildModal(false));
            suppressLostError = false;
        } else {
            jsApi.webPairBluetooth(WebResponses.buildPairResult(false));
            suppressLostError = true;
        }
        bluetoothManager.disconnect();
    }

    private void onLoginTimeout() {
        Logger.warn("[\u7528\u6237\u6821\u9a8c\u8d85\u65f62] \u7528\u6237\u767b\u5f55");

        // Only an automatic re-login drops the link; a manual login timeout keeps the connection
        // and just reports code 1001 as the login result.
        if (appStatus == 5) {
            jsApi.webException(WebResponses.buildException(ErrorMessages.ERROR_CODE_BLUETOOTH_DISCONNECTED));
            jsApi.webModal(WebResponses.buildModal(false));
            suppressLostError = false;
            bluetoothManager.disconnect();
        } else {
            jsApi.webLogin(WebResponses.buildLoginResult(1001));
        }
    }

    /***************************************************************
     * web界面
     ***************************************************************/
    public void initWebView() {
        // These params replace any from the layout file and assume the WebView's parent is a
        // RelativeLayout; the status-bar height as top margin keeps the page below the status bar.
        webView = findViewById(R.id.webview);

        // 给webView设置topMargin
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = ScreenUtil.getStatusBarHeight(this);
        webView.setLayoutParams(lp);

        // 设置WebView属性，能够执行Javascript脚本
        WebSettings webSettings = webView.getSettings();

        // 支持Javascript
        webSettings.setJavaScriptEnabled(true);

        // 允许跨域访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // 注册web项目中回调java项目代码的接口
        initJsApi();

        // 防止点击返回按钮直接退出应用程序
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is acted on at key-up only and handed to the page's webGoBack instead of
                // closing the activity; every other event returns false for normal handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && jsApi != null) {
                        Logger.warn("webView \u6309\u952e\u62ac\u8d77");
                        jsApi.webGoBack();
                        return true;
                    }
                }
                return false;
            }
        });

        // 注册java项目接口到web项目
        webView.addJavascriptInterface(jsApi, "App");
        // addJavascriptInterface must run before loadUrl, because an added interface only becomes
        // visible to the page at the next page load.
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /***************************************************************
     * 按返回键事件
     ***************************************************************/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // backKeyPending, set in onStop, makes this swallow exactly one back event, whatever its
        // action, then clear itself; all other keys go through normal dispatch.
        if (backKeyPending && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backKeyPending = false;
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /***************************************************************
     * Activity生命周期
     ***************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.error("onActivityResult");

        // Only the enable-Bluetooth request is handled. Consent starts discovery and opens the
        // connection; a refusal shows a toast, empties the device cache and stops any search.
        switch (requestCode) {
            case requestEnableBluetooth:
                if (resultCode == RESULT_OK) {
                    Logger.debug("\u5f00\u542f\u84dd\u7259\u641c\u7d22");
                    bluetoothManager.startSearch();
                    bluetoothManager.openConnection();
                } else {
                    // 未打开蓝牙，提示用户
                    Toast.makeText(this, getString(R.string.kErrorBluetoothUnable), Toast.LENGTH_SHORT).show();
                    // 清空缓存的蓝牙设备，取消搜索
                    bluetoothManager.clearDevices();
                    bluetoothManager.stopSearch();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 动态权限获取--获取定位权限
        boolean permissionAccessedLocation = (getPackageManager()
                .checkPermission("android.permission.ACCESS_COARSE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (!permissionAccessedLocation && Build.VERSION.SDK_INT >= 6.0) {
            // Request code 1 is matched in onRequestPermissionsResult; on newer Android versions,
            // discovery results need location permission.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        }

        // 初始化UI容器
        initWebView();
        // 初始化蓝牙操作
        initBluetooth();

        // 定时搜索蓝牙和定时心跳
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both messages re-post themselves, so each runs as an endless loop from the first
                // post below: discovery every 15000 ms while status is 0, and a heartbeat every
                // 120000 ms while logged in (3) and connected. Only onDestroy ends the loops, by
                // removing all messages.
                switch (msg.what) {
                    case 1:
                        if (appStatus == 0) {
                            Logger.info("[\u5b9a\u65f6\u641c\u7d22] \u6b21\u6570 = " + (discoverCount++));
                            bluetoothManager.startSearch();
                        }
                        sendMessageDelayed(obtainMessage(1), 15000);
                        break;
                    case 2:
                        if (appStatus == 3 && !bluetoothManager.isDisconnected()) {
                            Logger.info("[\u5b9a\u65f6\u5fc3\u8df3] \u6b21\u6570 = " + (heartbeatCount++));
                            HeartBeatMessage msg1 = new HeartBeatMessage();
                            bluetoothManager.sendMessage(msg1);
                        }
                        // 120秒发送一次心跳包
                        sendMessageDelayed(obtainMessage(2), 120000);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // 开始定时心跳
        handler.sendMessageDelayed(handler.obtainMessage(2), 120000);
        //开始定时搜索蓝牙
        handler.sendMessageDelayed(handler.obtainMessage(1), 15000);

        // 加载用户信息
        userSession.loadLoginInfo();
    }

    @Override
    public void onDestroy() {
        // webView is cleared through a post, so JavaScript calls already queued by callJs still
        // run first.
        Logger.error("onDestroy");
        // 设置webView为空
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView = null;
            }
        });
        // 注销蓝牙广播
        bluetoothManager.unregisterListeners();
        bluetoothManager = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 处理权限获取的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the location request (code 1) is handled. A grant is only logged and a
                // denial shows a long toast; an empty result, as from a cancelled request, does
                // nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.error("permission granted!  permissions : " + permissions[0]);
                }
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Logger.error("permission denied!   permissions : " + permissions);
                    Toast.makeText(this, "\u8bf7\u524d\u5f80\u6743\u9650\u8bbe\u7f6e\u4e2d\u6253\u5f00\u5b9a\u4f4d\u6743\u9650", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        Logger.error("onResume");
        super.onResume();
        // Runs on every resume, balancing release(this) in onStop.
        bluetoothManager.init(this);
    }

    @Override
    protected void onStart() {
        Logger.error("onStart");
        super.onStart();
        // 判断是否打开蓝牙设备
        if (!bluetoothManager.isBluetoothEnabled()) {
            // 请求打开蓝牙
            Intent enableBtIntent = bluetoothManager.createEnableIntent();
            // With Bluetooth off, startup waits for onActivityResult.
            startActivityForResult(enableBtIntent, requestEnableBluetooth);
        } else {
            bluetoothManager.openConnection();
            switch (appStatus) {
                // APP首次打开，查找蓝牙设备
                case 0:
                case 1:
                    bluetoothManager.startSearch();
                    break;
                // 自动连接上蓝牙
                case 2:
                case 3:
                case 4:
                case 5:
                    // 访问已缓存的连接信息
                    String macAddress = AccountManager.getInstance().getLoginInfo().getMacAddress();
                    // Statuses 0 and 1 only search again. From 2 up, the cached device is rebuilt;
                    // with none cached nothing happens. A session that was logged in (3 or 5)
                    // becomes 5 so the key reply triggers a silent re-login, while 2 or 4 becomes
                    // 4, which only closes the modal. For example, a user in state 3 leaves and
                    // returns: onStop runs, then onStart sets 5 and reconnects.
                    DeviceItem deviceItem = bluetoothManager.createDevice(macAddress);
                    if (deviceItem == null || deviceItem.getDevice() == null) {
                        break;
                    }
                    Logger.info("\u81ea\u52a8\u8fde\u63a5\u8bbe\u5907");
                    if (appStatus == 3 || appStatus == 5) {
                        appStatus = 5;
                    } else {
                        appStatus = 4;
                    }
                    // 弹窗提示蓝牙连接状态
                    jsApi.webModal(WebResponses.buildModal(true));

                    bluetoothManager.connect(deviceItem.getDevice());
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        Logger.error("onStop");
        // Set first so a connection lost while in the background is not reported to the page.
        suppressLostError = true;
        bluetoothManager.stopSearch();
        bluetoothManager.release(this);
        // 屏蔽回到前台后的第一次返回键事件
        backKeyPending = true;
        super.onStop();
    }
}
