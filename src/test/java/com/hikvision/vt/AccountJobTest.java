/*
 * Exercises saved login info, login and logout through the page's App interface, with the harness
 * playing the device. Each test starts the activity, pairs and logs in over the shadow socket. It
 * then checks the JSON handed to the page's javascript functions, the values stored in shared
 * preferences, and what the device side of the socket received.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.util.ByteUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Saved login info, log in, log out. */
public class AccountJobTest extends AppHarness {

    @Test
    public void savedLoginInfo() throws Exception {
        startApp();
        app.getLoginInfo();
        // Before any pairing nothing is stored, so the page is given an empty username.
        assertEquals("", json("webGetLoginInfo").get("username").getAsString());

        pair();
        login();
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_data", Context.MODE_PRIVATE).getString("user", "");
        // The stored user value must not be the plain name.
        assertNotEquals("admin", stored);

        // after a restart the prefs give it back
        controller.pause().stop().destroy();
        // Emptying the in-memory singleton makes sure the restarted app can only have taken the
        // values below from preferences.
        AccountManager.getInstance().setLoginInfo(new LoginInfo());
        startApp();
        app.getLoginInfo();
        JsonObject info = json("webGetLoginInfo");
        assertEquals("admin", info.get("username").getAsString());
        assertEquals("pass1234", info.get("password").getAsString());
        assertEquals(MAC, info.get("uuid").getAsString());
        assertEquals("camera", info.get("bluetoothname").getAsString());
        assertEquals("en", info.get("language").getAsString());
    }

    @Test
    public void logIn() throws Exception {
        startApp();
        app.login("{\"username\":\"admin\",\"password\":\"pass1234\"}");
        // Before pairing, login fails at once with the login-fail string.
        assertEquals(controller.get().getString(R.string.kErrorLoginFail), json("webLogin").get("errorcode").getAsString());

        pair();
        app.login("{\"username\":\"admin\",\"password\":\"pass1234\"}");
        // After pairing, the typed name and password reach the device encrypted in the stage-2
        // frame and decrypt back unchanged.
        assertArrayEquals(new String[]{"admin", "pass1234"}, readCredentials());
        // Device reply with subtype 2, state 4 and no content, which the app must report as a
        // wrong user name or password.
        send(frame(2, 4, 0, new byte[0], false));
        JsonObject result = json("webLogin");
        assertEquals("failed", result.get("status").getAsString());
        assertEquals(controller.get().getString(R.string.kErrorUserNamePasswordError), result.get("errorcode").getAsString());

        // A second attempt, answered with a login result, still succeeds after the failure.
        login();
    }

    @Test
    public void logOut() throws Exception {
        startApp();
        pair();
        login();
        app.logout();
        // Logout empties the user name but keeps the paired device's address.
        assertEquals("", AccountManager.getInstance().getLoginInfo().getUserName());
        assertEquals(MAC, AccountManager.getInstance().getLoginInfo().getMacAddress());

        // Two simulated minutes on the main looper, then real threads are let finish; the sink
        // must stay empty, meaning nothing further was written to the device after logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        settle();
        assertEquals(0, shadowOf(socket()).getOutputStreamSink().available());
    }
}
