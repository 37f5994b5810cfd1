/*
 * Tests AccountService's storage directly against the prefs_data preferences and the
 * AccountManager singleton. Saving must not store the plain name or password, and loading must
 * restore all four fields. clearCredentials must keep the Bluetooth address, and clearAll must
 * remove everything.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.AccountService;
import com.hikvision.vt.account.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The account's storage: encrypted, reloaded, cleared in part or whole. */
public class AccountRulesTest extends AppHarness {

    @Test
    public void storedEncryptedAndCleared() {
        startApp();
        AccountService service = new AccountService();
        service.saveBluetooth(MAC, "camera");
        service.saveCredentials("admin", "pass1234");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_data", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("user", "").contains("admin") || prefs.getString("password", "").contains("pass1234"));

        // The singleton is emptied first, so whatever loadLoginInfo yields comes from preferences
        // alone.
        AccountManager.getInstance().setLoginInfo(new LoginInfo());
        service.loadLoginInfo();
        LoginInfo info = AccountManager.getInstance().getLoginInfo();
        assertEquals("admin pass1234 " + MAC + " camera",
                info.getUserName() + " " + info.getPassword() + " " + info.getMacAddress() + " " + info.getBtName());

        service.clearCredentials();
        service.loadLoginInfo();
        info = AccountManager.getInstance().getLoginInfo();
        // Name and password are now empty, so the string is just a space followed by the address.
        assertEquals(" " + MAC, info.getUserName() + info.getPassword() + " " + info.getMacAddress());

        service.clearAll();
        service.loadLoginInfo();
        info = AccountManager.getInstance().getLoginInfo();
        // Address, Bluetooth name and user name are all empty, so the joined string is empty.
        assertEquals("", info.getMacAddress() + info.getBtName() + info.getUserName());
    }
}
