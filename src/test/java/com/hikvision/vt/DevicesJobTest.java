/*
 * Covers discovery and pairing as the page sees them. The tests call the app's JavaScript-facing
 * methods on app and read the page's replies back by name with json. found feeds a discovery
 * broadcast and idles the main looper, so the receiver runs before the next step.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.util.CryptoUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Find devices, pair one, cancel the pairing. */
public class DevicesJobTest extends AppHarness {

    static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * Asks the app for its device list and joins the uid of each device in the webGetBluetooth
     * reply with spaces, so one string comparison checks both order and contents.
     */
    String uids() {
        app.getBluetooth();
        JsonArray devices = json("webGetBluetooth").getAsJsonArray("devices");
        StringBuilder uids = new StringBuilder();
        for (int i = 0; i < devices.size(); i++) {
            uids.append(devices.get(i).getAsJsonObject().get("uid").getAsString()).append(' ');
        }
        return uids.toString().trim();
    }

    @Test
    public void findDevices() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:00:00:00:00:01", "bonded"))));
        startApp();
        found(device("00:00:00:00:00:02", "found"));
        found(device("00:00:00:00:00:03", null));
        // The bonded device and the found one are listed, but the found device with a null name is
        // left out.
        assertEquals("00:00:00:00:00:01 00:00:00:00:00:02", uids());

        // searched again every 15 s while unpaired
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:00:00:00:00:04", "new"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // After the next search, ...:01 is no longer bonded and drops out, ...:02 stays from
        // discovery, and the newly bonded ...:04 joins.
        assertEquals("00:00:00:00:00:02 00:00:00:00:00:04", uids());
    }

    @Test
    public void pairDevice() throws Exception {
        startApp();
        pair();
        // A successful pairing stores the address and the name, and CryptoUtil then returns the
        // AES key that was exchanged.
        assertEquals(MAC, AccountManager.getInstance().getLoginInfo().getMacAddress());
        assertEquals("camera", AccountManager.getInstance().getLoginInfo().getBtName());
        assertEquals(new String(AES_KEY), new String(CryptoUtil.getAesKey()));

        // An address that is not a MAC fails at once with status "failed".
        app.pairBluetooth("not a mac");
        assertEquals("failed", json("webPairBluetooth").get("status").getAsString());
    }

    @Test
    public void pairFailures() throws Exception {
        startApp();
        device(MAC, "camera");
        // Closing the socket before pairing makes the pairing fail.
        socket().close();
        app.pairBluetooth(MAC);
        assertEquals("failed", json("webPairBluetooth").get("status").getAsString());

        // reset gives the device a fresh socket. The app's first frame is read, and an answer with
        // state 3 but no content still counts as a failure.
        ShadowBluetoothDevice.reset();
        app.pairBluetooth(MAC);
        readFrame();
        send(frame(2, 3, 0, new byte[0], false));
        assertEquals("failed", json("webPairBluetooth").get("status").getAsString());
        // The failure is reported only through the pairing status: no webException follows it.
        settle();
        assertNull(take("webException"));
    }

    @Test
    public void cancelPairing() throws Exception {
        startApp();
        pair();
        app.cancelPairBluetooth();
        settle();
        assertNull(take("webException"));
        // Cancelling the pairing clears the stored uuid and Bluetooth name, which come back as
        // empty strings.
        app.getLoginInfo();
        JsonObject info = json("webGetLoginInfo");
        assertEquals("", info.get("uuid").getAsString());
        assertEquals("", info.get("bluetoothname").getAsString());
    }
}
