/*
 * Checks the JSON that WebResponses builds for the page, parsed back with Gson so each field can
 * be compared. Request result 1 maps to 200 OK, 1001 to localError and other codes to 403
 * deviceError. Login result 1 is success, 4 and 5 carry their own error strings, and other results
 * carry a general failure. Exception types 1 and 2 have their own messages, and other types get a
 * generic message with the number.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hikvision.vt.message.WebResponses;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** What the page is told: request results, login results, exceptions, login info. */
public class WebResponsesRulesTest extends AppHarness {

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void requestResults() {
        // The data keeps its newline and its backslash through the JSON round trip.
        JsonObject ok = parse(WebResponses.buildRequestResult("r", "<a>\n\\n</a>", 1));
        assertEquals("200 OK <a>\n\\n</a>", ok.get("statusCode").getAsString() + " "
                + ok.get("statusString").getAsString() + " " + ok.get("data").getAsString());
        assertEquals("localError", parse(WebResponses.buildRequestResult("r", "", 1001)).get("statusString").getAsString());
        JsonObject other = parse(WebResponses.buildRequestResult("r", "", 1002));
        assertEquals("403 deviceError", other.get("statusCode").getAsString() + " " + other.get("statusString").getAsString());
    }

    @Test
    public void loginResults() {
        assertEquals("success", parse(WebResponses.buildLoginResult(1)).get("status").getAsString());
        assertEquals(text(R.string.kErrorUserNamePasswordError), parse(WebResponses.buildLoginResult(4)).get("errorcode").getAsString());
        assertEquals(text(R.string.kErrorUserLocked), parse(WebResponses.buildLoginResult(5)).get("errorcode").getAsString());
        JsonObject other = parse(WebResponses.buildLoginResult(1001));
        assertEquals("failed " + text(R.string.kErrorLoginFail), other.get("status").getAsString() + " " + other.get("errorcode").getAsString());
    }

    @Test
    public void exceptions() {
        assertEquals(text(R.string.kErrorUserExpired), parse(WebResponses.buildException(1)).get("message").getAsString());
        JsonObject lost = parse(WebResponses.buildException(2));
        assertEquals("2 " + text(R.string.kErrorBluetoothDisconnected), lost.get("errortype").getAsString() + " " + lost.get("message").getAsString());
        // Unknown type 9 gives the kErrorType text, then " : " and the number.
        assertEquals(text(R.string.kErrorType) + " : 9", parse(WebResponses.buildException(9)).get("message").getAsString());
    }

    @Test
    public void loginInfoLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            // Only simplified Chinese maps to "zh"; traditional Chinese falls back to "en".
            assertEquals("zh", parse(WebResponses.buildLoginInfo()).get("language").getAsString());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("en", parse(WebResponses.buildLoginInfo()).get("language").getAsString());
        } finally {
            // The default locale is shared by the whole JVM, so it is restored for the tests that
            // run later.
            Locale.setDefault(before);
        }
    }
}
