/*
 * Base for Robolectric tests that start MainActivity as Android does and act as the device on the
 * far end of the shadow RFCOMM socket. Tests call the page's App interface directly, then collect
 * the javascript: URLs the recording WebView shadow loaded with call, json and take. readFrame
 * reads what the app wrote to the socket, and send feeds replies into it. pair and login script
 * the two stages: the app's public key is answered with an RSA-encrypted AES key, then its
 * AES-encrypted credentials are answered with a login result.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.app.MainActivity;
import com.hikvision.vt.bluetooth2.BluetoothSearch;
import com.hikvision.vt.bluetooth2.DeviceManager;
import com.hikvision.vt.js.JavascriptApi;
import com.hikvision.vt.message.entity.command.MessageHeader;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.CryptoUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Starts the app as Android does and plays the device's side of the shadow RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppHarness {
    /**
     * The one device address used by device, socket and the pairing call.
     */
    static final String MAC = "00:11:22:33:44:55";
    /**
     * The 16-byte AES key the fake device hands over in pairing and later uses to decrypt the
     * credentials.
     */
    static final byte[] AES_KEY = "0123456789abcdef".getBytes();

    protected ActivityController<MainActivity> controller;
    protected JavascriptApi app;
    protected BluetoothAdapter adapter;
    /** what the started activity's WebView loaded and no test took yet */
    static List<String> loaded = new ArrayList<>();

    @Before
    public void resetStatics() {
        // the app's singletons outlive Robolectric's reset between tests
        ReflectionHelpers.setStaticField(MainActivity.class, "appStatus", 0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothSearch keeps its adapter in a field, so it is pointed at this test's default
        // adapter.
        ReflectionHelpers.setField(BluetoothSearch.INSTANCE, "adapter", adapter);
        DeviceManager.INSTANCE.clearDevices();
        AccountManager.getInstance().setLoginInfo(new LoginInfo());
        // Clears any AES key left by an earlier test's pairing.
        CryptoUtil.setAesKey(null);
        loaded = new ArrayList<>();
    }

    protected void startApp() {
        // Bluetooth is switched on before setup, so the activity finds the adapter enabled.
        shadowOf(adapter).setEnabled(true);
        // setup drives the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        // The interface object the activity registered under the name App, called directly instead
        // of through page script.
        app = (JavascriptApi) shadowOf(webView).getJavascriptInterface("App");
        loaded = ((RecordingWebView) Shadow.extract(webView)).loaded;
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** lets the app's threads finish what they started, then runs what they posted */
    static void settle() {
        try {
            // A fixed 300 ms pause for pool threads, after which their posted runnables run on the
            // main looper.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static <T> T await(Supplier<T> value) {
        // Runs the main looper, then checks the supplier every 10 ms; the first non-null value is
        // returned, and after 10 seconds the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** the argument of the first javascript:func(...) not yet taken, waiting for it */
    static String call(String func) {
        return await(() -> take(func));
    }

    static JsonObject json(String func) {
        return JsonParser.parseString(call(func)).getAsJsonObject();
    }

    /**
     * Removes and returns the first matching URL, stripped of the prefix and the final character.
     * Example: javascript:webLogin({"status":"success"}) gives {"status":"success"}.
     */
    static String take(String func) {
        String prefix = "javascript:" + func + "(";
        for (Iterator<String> it = loaded.iterator(); it.hasNext(); ) {
            String url = it.next();
            if (url.startsWith(prefix)) {
                it.remove();
                return url.substring(prefix.length(), url.length() - 1);
            }
        }
        return null;
    }

    static BluetoothDevice device(String mac, String name) {
        // The app looks devices up by address, so the name is set on the same adapter's shadow
        // device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    static BluetoothSocket socket() {
        try {
            // readFrame and send rely on this socket sharing its shadow streams with the one the
            // app opened to MAC.
            return ShadowBluetoothDevice.newInstance(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** the next frame the app wrote to the device */
    static byte[] readFrame() {
        DataInputStream sink = new DataInputStream(shadowOf(socket()).getOutputStreamSink());
        try {
            // Waits until at least a whole header is buffered; the content is then read with
            // readFully, which blocks until it arrives.
            await(() -> available(sink) >= 36 ? true : null);
            byte[] header = new byte[36];
            sink.readFully(header);
            // Example: a length of 48 in header bytes 12 to 15 gives an 84-byte frame.
            byte[] frame = Arrays.copyOf(header, 36 + ByteUtils.bytesToInt(Arrays.copyOfRange(header, 12, 16)));
            sink.readFully(frame, 36, frame.length - 36);
            return frame;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static int available(DataInputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // -1 on error, so await keeps polling.
            return -1;
        }
    }

    /**
     * Builds a frame as the device would send it: header fields set, then the encoded header put
     * in front of the content. Example: frame(2, 4, 0, new byte[0], false) is just a 36-byte
     * header.
     */
    static byte[] frame(int subType, int state, int sequence, byte[] content, boolean compressed) {
        MessageHeader header = new MessageHeader();
        header.setSubType((byte) subType);
        header.setState(state);
        header.setSequence((short) sequence);
        header.setCompressed(compressed);
        header.setContentLength(content.length);
        return ByteUtils.concat(header.encode(content), content);
    }

    static void send(byte[] frame) {
        try {
            shadowOf(socket()).getInputStreamFeeder().write(frame);
            shadowOf(socket()).getInputStreamFeeder().flush();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] content(byte[] frame) {
        // Drops the 36-byte header.
        return Arrays.copyOfRange(frame, 36, frame.length);
    }

    /** answers the stage-1 frame with the AES key, encrypted with the public key it carries */
    static void answerKeyExchange() throws Exception {
        byte[] publicKey = content(readFrame());
        // The app's frame content is an X.509-encoded RSA public key; the AES key goes back
        // encrypted with it as a subtype 2, state 3 frame.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        send(frame(2, 3, 0, rsa.doFinal(AES_KEY), false));
    }

    protected void pair() throws Exception {
        device(MAC, "camera");
        app.pairBluetooth(MAC);
        answerKeyExchange();
        // Pairing counts as done only once the page has been given success.
        assertEquals("success", json("webPairBluetooth").get("status").getAsString());
    }

    /** the stage-2 frame's name and password, as the device decrypts them */
    static String[] readCredentials() throws Exception {
        byte[] content = content(readFrame());
        // 48 bytes: the first 32 hold the name and the last 16 the password, as whole AES blocks
        // without padding.
        assertEquals(48, content.length);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
        // each is zero-filled before and after encryption: the text ends at the first zero
        return new String[]{
                new String(aes.doFinal(content, 0, 32), "ISO-8859-1").split("\0")[0],
                new String(aes.doFinal(content, 32, 16), "ISO-8859-1").split("\0")[0]};
    }

    protected void login() throws Exception {
        app.login("{\"username\":\"admin\",\"password\":\"pass1234\"}");
        readCredentials();
        // The app must turn this userId into code 42, which the last assertion checks.
        byte[] answer = ByteUtils.stringToBytes("<LoginResult><userId>AAAAKg==</userId></LoginResult>");
        // A subtype 2, state 1 reply is the one the app reports as a successful login.
        send(frame(2, 1, 0, answer, false));
        assertEquals("success", json("webLogin").get("status").getAsString());
        assertTrue(AccountManager.getInstance().getLoginInfo().getCode() == 42);
    }
}
