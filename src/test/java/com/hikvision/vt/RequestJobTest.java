/*
 * Runs the request path end to end. The page's sendRequest calls become compressed frames on the
 * socket. Answers fed back with send are matched to their requestId and reported in
 * webSendRequest. Idling the main looper drives the heartbeat and the request time-outs. answer
 * builds a reply whose content is the compressed request line plus body and whose header carries
 * the request line's length.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.Compressor;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/** Send requests, heartbeat, alarms from the device. */
public class RequestJobTest extends AppHarness {

    static byte[] answer(String requestLine, int state, String body) {
        byte[] content = Compressor.compress(ByteUtils.stringToBytes(requestLine + body));
        return frame(1, state, requestLine.length(), content, true);
    }

    static void assertResult(String requestId, String statusCode, String data) {
        JsonObject result = json("webSendRequest");
        assertEquals(requestId, result.get("requestId").getAsString());
        assertEquals(statusCode, result.get("statusCode").getAsString());
        assertEquals(data, result.get("data").getAsString());
    }

    @Test
    public void sendRequests() throws Exception {
        startApp();
        pair();
        login();
        app.sendRequest("{\"requestId\":\"r1\",\"method\":\"GET\",\"url\":\"/ISAPI/time\",\"data\":\"\"}");
        app.sendRequest("{\"requestId\":\"r2\",\"method\":\"PUT\",\"url\":\"/ISAPI/name\",\"data\":\"<name>a</name>\"}");
        byte[] first = readFrame();
        // With empty data, the content is only the request line, with no trailing CRLF; a body
        // adds a CRLF and then the body.
        assertEquals("GET /ISAPI/time", ByteUtils.bytesToString(Compressor.decompress(content(first))));
        // After login, the code in bytes 28–31 of each request is 42.
        assertEquals(42, ByteUtils.bytesToInt(Arrays.copyOfRange(first, 28, 32)));
        assertEquals("PUT /ISAPI/name\r\n<name>a</name>", ByteUtils.bytesToString(Compressor.decompress(content(readFrame()))));

        // repeated text shrinks more than twentyfold
        String times = "<time>10:00</time>".repeat(100);
        // 100 copies of an 18-character tag, 1800 characters in all, must come back whole with
        // statusCode 200.
        send(answer("GET /ISAPI/time\r\n", 1, times));
        assertResult("r1", "200", times);
        byte[] tampered = answer("PUT /ISAPI/name\r\n", 1, "<ok/>");
        // Raising the last byte breaks the checksum, so r2 gets 403 and no data.
        tampered[tampered.length - 1]++;
        send(tampered);
        assertResult("r2", "403", "");
    }

    @Test
    public void requestNotAnswered() throws Exception {
        startApp();
        app.sendRequest("{\"requestId\":\"r1\",\"method\":\"GET\",\"url\":\"/a\",\"data\":\"\"}");
        // With nothing paired, the request gets 403 within 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertResult("r1", "403", "");

        pair();
        // Paired but not logged in, the frame still goes out, yet the page gets 400.
        app.sendRequest("{\"requestId\":\"r2\",\"method\":\"GET\",\"url\":\"/a\",\"data\":\"\"}");
        readFrame();
        assertResult("r2", "400", "");
    }

    @Test
    public void heartbeat() throws Exception {
        startApp();
        pair();
        login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        byte[] beat = readFrame();
        assertEquals(3, beat[21]);
        // A state-6 answer to the heartbeat gives errortype 1, the user-expired exception.
        send(frame(3, 6, 0, new byte[0], false));
        assertEquals("1", json("webException").get("errortype").getAsString());
    }

    @Test
    public void alarm() throws Exception {
        startApp();
        pair();
        // A state-0 frame that no request is waiting for is passed to the page, decompressed, as
        // webAnswer.
        send(frame(1, 0, 0, Compressor.compress(ByteUtils.stringToBytes("<alarm>motion</alarm>")), true));
        assertEquals("<alarm>motion</alarm>", json("webAnswer").get("answer").getAsString());
    }
}
