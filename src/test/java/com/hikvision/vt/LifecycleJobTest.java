/*
 * Checks what the page sees when the link breaks or the activity moves between background and
 * foreground. shown reads the show flag of the latest webModal reply. The tests move the activity
 * with the controller and either make the socket fail or reset the shadow device, so that a
 * reconnect finds a fresh socket. They then answer the reconnect's login by hand.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.hikvision.vt.util.ByteUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Connection lost, back to the foreground, back key. */
public class LifecycleJobTest extends AppHarness {

    static String shown() {
        return json("webModal").get("show").getAsString();
    }

    @Test
    public void connectionLost() throws Exception {
        startApp();
        // a trip to the background with nothing connected must not swallow the later loss
        controller.pause().stop();
        controller.restart().resume();
        pair();
        // Closing the socket's input ends the link: the page gets errortype 2, the
        // Bluetooth-disconnected exception, and the modal is hidden.
        shadowOf(socket()).getInputStreamFeeder().close();
        assertEquals("2", json("webException").get("errortype").getAsString());
        assertEquals("no", shown());
    }

    @Test
    public void backToForeground() throws Exception {
        startApp();
        pair();
        login();
        controller.pause().stop();
        // Going to the background after login must not raise any exception.
        settle();
        assertNull(take("webException"));

        // With the shadow reset, returning to the foreground opens a new connection. The modal
        // shows, the key exchange is answered, and the resent credentials start with "admin". An
        // answer with state 1 and a userId then hides the modal.
        ShadowBluetoothDevice.reset();
        controller.start().resume();
        assertEquals("yes", shown());
        answerKeyExchange();
        assertEquals("admin", readCredentials()[0]);
        send(frame(2, 1, 0, ByteUtils.stringToBytes("<userId>AAAAKg==</userId>"), false));
        assertEquals("no", shown());

        // logged in again: heartbeats go on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // The frame read after 120 s carries 3 at byte 21, as the heartbeat test in RequestJobTest
        // also expects.
        assertEquals(3, readFrame()[21]);
    }

    @Test
    public void reconnectFails() throws Exception {
        startApp();
        pair();
        controller.pause().stop();
        settle();
        // the old socket stays closed: the device is gone
        controller.start().resume();
        assertEquals("yes", shown());
        assertEquals("2", json("webException").get("errortype").getAsString());
        assertEquals("no", shown());
    }

    @Test
    public void backKey() {
        startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Robolectric's WebView has no provider to hand keys on to its OnKeyListener, as the real one does
        View webView = controller.get().findViewById(R.id.webview);
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // The WebView's key listener consumes the back key and calls webGoBack with no text.
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals("", call("webGoBack"));

        // After a pause and a resume, the activity takes the first back key and lets the second
        // through.
        controller.pause().stop().start().resume();
        assertTrue(controller.get().dispatchKeyEvent(back));
        assertFalse(controller.get().dispatchKeyEvent(back));
    }
}
