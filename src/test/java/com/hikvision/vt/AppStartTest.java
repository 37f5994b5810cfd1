/*
 * Drives app start-up in Robolectric and checks what the activity does first. start lets the
 * harness launch the app with Bluetooth on, then checks the application class, the page loaded
 * into the WebView, the location permission request and that discovery runs. bluetoothRefused
 * builds the activity directly and answers its request to enable Bluetooth with a cancel. It then
 * checks the toast, the emptied device list and that discovery is off.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;

import com.hikvision.vt.app.MainActivity;
import com.hikvision.vt.app.MyApp;
import com.hikvision.vt.bluetooth2.DeviceItem;
import com.hikvision.vt.bluetooth2.DeviceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Opening the app, and the README's start: Android creates MyApp and MainActivity with Bluetooth on. */
public class AppStartTest extends AppHarness {

    @Test
    public void start() {
        // location not granted yet: the app asks for it
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.hikvision.vt").requestedPermissions = new String[0];
        startApp();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        // These printed lines are only trace output; the assertions that follow check the same
        // values.
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("javascript interface: App -> " + app.getClass().getName());

        assertTrue(activity.getApplication() instanceof MyApp);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void bluetoothRefused() {
        // A device goes into the list first, so the test can see that a refusal empties it.
        DeviceManager.INSTANCE.addDevice(new DeviceItem(device(MAC, "camera")));
        // Built without startApp, the activity asks to enable Bluetooth, and that request is read
        // back as the next activity started for a result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        Intent enable = activity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // Cancelling that request must show the kErrorBluetoothUnable toast, clear the device list
        // and leave discovery off.
        activity.receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(controller.get().getString(R.string.kErrorBluetoothUnable), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceManager.INSTANCE.getDevices().isEmpty());
        assertFalse(adapter.isDiscovering());
    }
}
