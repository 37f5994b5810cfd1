/*
 * Turns numeric error codes into localized messages from the app's string resources. Each known
 * code gets its own message, and any other code gets a generic label followed by the number.
 */
package com.hikvision.vt.message;

import android.content.Context;

import com.hikvision.vt.R;
import com.hikvision.vt.app.MyApp;

public class ErrorMessages {
    public static final int ERROR_CODE_BLUETOOTH_DISCONNECTED = 0x02;
    public static final int ERROR_CODE_USER_EXPIRED = 0x01;
    public static final int ERROR_CODE_LOGIN_FAIL = 0x03EC;
    public static final int ERROR_CODE_USER_NAME_PASSWORD_ERROR = 0x03ED;
    public static final int ERROR_CODE_USER_LOCKED = 0x03EE;

    public static String getErrorText(int code) {
        String errorText;
        // Strings are looked up through the application-wide context, so the text follows the
        // app's current locale.
        Context context = MyApp.getInstance().getApplicationContext();
        switch (code) {
            case ERROR_CODE_USER_EXPIRED:
                errorText = context.getString(R.string.kErrorUserExpired);
                break;
            case ERROR_CODE_BLUETOOTH_DISCONNECTED:
                errorText = context.getString(R.string.kErrorBluetoothDisconnected);
                break;
            case ERROR_CODE_LOGIN_FAIL:
                errorText = context.getString(R.string.kErrorLoginFail);
                break;
            case ERROR_CODE_USER_NAME_PASSWORD_ERROR:
                errorText = context.getString(R.string.kErrorUserNamePasswordError);
                break;
            case ERROR_CODE_USER_LOCKED:
                errorText = context.getString(R.string.kErrorUserLocked);
                break;
            default:
                // An unknown code keeps the number visible; for example, code 7 gives the
                // kErrorType text followed by " : 7".
                errorText = context.getString(R.string.kErrorType) + " : " + code;
        }

        return errorText;
    }
}
