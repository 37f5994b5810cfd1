/*
 * Builds the JSON strings that native code hands back to the web page. Each method fills one json
 * entity type and serializes it with a shared Gson instance. Account data comes from
 * AccountManager and error text from ErrorMessages. Request results are unescaped so that markup
 * inside the data reaches the page as written.
 */
package com.hikvision.vt.message;

import com.google.gson.Gson;
import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.bluetooth2.DeviceItem;
import com.hikvision.vt.message.entity.json.WebAnswerJson;
import com.hikvision.vt.message.entity.json.WebDeviceJson;
import com.hikvision.vt.message.entity.json.WebExceptionJson;
import com.hikvision.vt.message.entity.json.WebLoginInfoJson;
import com.hikvision.vt.message.entity.json.WebLoginResultJson;
import com.hikvision.vt.message.entity.json.WebModalJson;
import com.hikvision.vt.message.entity.json.WebPairResultJson;
import com.hikvision.vt.message.entity.json.WebRequestResultJson;

import java.util.ArrayList;
import java.util.Locale;

public class WebResponses {

    private static final Gson gson = new Gson();

    /**
     * Needs AccountManager to hold login info already, because the account is dereferenced without
     * a check.
     */
    public static String buildLoginInfo() {
        LoginInfo account = AccountManager.getInstance().getLoginInfo();
        WebLoginInfoJson loginInfo = new WebLoginInfoJson();
        loginInfo.setUsername(account.getUserName());
        loginInfo.setPassword(account.getPassword());
        loginInfo.setUuid(account.getMacAddress());
        loginInfo.setBluetoothname(account.getBtName());

        // The language is "zh" only for Chinese with country CN (the country is lowercased before
        // comparing). Every other locale, including zh_TW, gets "en".
        String language = "en";

        Locale locale = Locale.getDefault();
        String languageStr = locale.getLanguage();
        String countryStr = locale.getCountry().toLowerCase();
        if ("zh".equals(languageStr) && "cn".equals(countryStr)) {
            language = "zh";
        }
        loginInfo.setLanguage(language);

        return gson.toJson(loginInfo);
    }

    public static String buildException(int errorCode) {
        String errorDescription = ErrorMessages.getErrorText(errorCode);

        WebExceptionJson webExceptionJson = new WebExceptionJson(errorCode, errorDescription);
        return gson.toJson(webExceptionJson);
    }

    public static String buildAnswer(String answer) {
        WebAnswerJson webAnswerJson = new WebAnswerJson(answer);
        return gson.toJson(webAnswerJson);
    }

    /**
     * Maps the device result code to an HTTP-style status: 1 gives "200", 1001 gives "400", and
     * any other code keeps "403".
     */
    public static String buildRequestResult(String requestId, String data, int resultCode) {
        String status = "403";
        switch (resultCode) {
            case 1:
                status = "200";
                break;
            case 1001:
                status = "400";
                break;
        }
        WebRequestResultJson webRequestResultJson = new WebRequestResultJson(requestId, status, data);
        // Unescaping after serialization restores the <, = and > characters that Gson escaped, for
        // example inside XML in the data.
        return MessageParser.unescapeJson(gson.toJson(webRequestResultJson));
    }

    public static String buildDeviceList(ArrayList<DeviceItem> devices) {
        ArrayList<WebDeviceJson> deviceJsonList = new ArrayList<>();
        if (devices != null) {
            for (DeviceItem deviceItem : devices) {
                WebDeviceJson webDeviceJson = new WebDeviceJson(deviceItem);
                deviceJsonList.add(webDeviceJson);
            }
        }
        // The outer object is built by string concatenation, which leaves the key devices
        // unquoted; a null list produces {devices:[]}.
        return "{devices:" + gson.toJson(deviceJsonList) + "}";
    }

    public static String buildPairResult(boolean success) {
        // Pairing results always carry an empty errorcode; only the status changes.
        String status = success ? "success" : "failed";
        String errorcode = "";
        WebPairResultJson pairResultJson = new WebPairResultJson(status, errorcode);
        return gson.toJson(pairResultJson);
    }

    /**
     * Only code 1 counts as success. Codes 4 and 5 get specific messages, and any other code gets
     * the generic login-failure text. The errorcode field holds localized text, not a number.
     */
    public static String buildLoginResult(int code) {
        String status = "failed";
        String errorcode = "";

        switch(code){
            case 1:
                status = "success";
                break;
            case 4:
                errorcode = ErrorMessages.getErrorText(ErrorMessages.ERROR_CODE_USER_NAME_PASSWORD_ERROR);
                break;
            case 5:
                errorcode = ErrorMessages.getErrorText(ErrorMessages.ERROR_CODE_USER_LOCKED);
                break;
            default:
                errorcode = ErrorMessages.getErrorText(ErrorMessages.ERROR_CODE_LOGIN_FAIL);
        }

        WebLoginResultJson loginResultJson = new WebLoginResultJson(status, errorcode);
        return gson.toJson(loginResultJson);
    }

    public static String buildModal(boolean show) {
        WebModalJson modalJson = new WebModalJson(show);
        return gson.toJson(modalJson);
    }
}
