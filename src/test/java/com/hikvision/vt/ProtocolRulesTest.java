/*
 * Checks the wire format without any connection. Frames built by the harness are decoded by
 * MessageHeader and the message classes, and tampered or cut copies must fail their checks. The
 * byte helpers, Compressor, HexDump and the login parsing are held to fixed worked values. A frame
 * is a 36-byte header starting with "HKBT", followed by the content.
 */
package com.hikvision.vt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.vt.account.AccountManager;
import com.hikvision.vt.account.LoginInfo;
import com.hikvision.vt.message.MessageParser;
import com.hikvision.vt.message.entity.command.HeartBeatMessage;
import com.hikvision.vt.message.entity.command.LoginMessage;
import com.hikvision.vt.message.entity.command.LoginResultParser;
import com.hikvision.vt.message.entity.command.MessageHeader;
import com.hikvision.vt.message.entity.command.RequestMessage;
import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.Compressor;
import com.hikvision.vt.util.HexDump;

import org.junit.Test;

import java.util.Arrays;

/** Frames, their checks, compression and the login messages. */
public class ProtocolRulesTest extends AppHarness {

    @Test
    public void headerEncodesAndDecodes() {
        byte[] content = {1, 2, (byte) 200};
        byte[] frame = frame(2, 3, 7, content, true);
        assertEquals("HKBT", new String(frame, 0, 4));
        // The checksum in bytes 4–7 is the sum of every byte from offset 8 on, read unsigned. With
        // content {1, 2, 200}, the 200 counts as 200, not -56.
        int sum = 0;
        for (int i = 8; i < frame.length; i++) {
            sum += frame[i] & 0xff;
        }
        assertEquals(sum, ByteUtils.bytesToInt(Arrays.copyOfRange(frame, 4, 8)));

        MessageHeader decoded = new MessageHeader();
        // Only the 36-byte header is decoded: state 3, sequence 7 and length 3. Encoding it again
        // with the same content gives the same header bytes.
        decoded.decode(Arrays.copyOf(frame, 36));
        assertEquals(3, decoded.getState());
        assertEquals(7, decoded.getSequence());
        assertEquals(3, decoded.getContentLength());
        assertArrayEquals(Arrays.copyOf(frame, 36), decoded.encode(content));
    }

    @Test
    public void frameChecksAndTampering() {
        byte[] good = frame(3, 1, 0, new byte[]{5, 6}, false);
        HeartBeatMessage message = new HeartBeatMessage(good);
        assertTrue(message.isLengthValid() && message.isChecksumValid());

        byte[] tampered = good.clone();
        // Byte 37 is the second content byte, so raising it breaks the checksum. Cutting the frame
        // to 37 bytes keeps only one of the two content bytes and breaks the length.
        tampered[37]++;
        assertFalse(new HeartBeatMessage(tampered).isChecksumValid());
        assertFalse(new HeartBeatMessage(Arrays.copyOf(good, 37)).isLengthValid());

        byte[] compressed = frame(1, 1, 0, Compressor.compress(new byte[]{9}), true);
        // Dropping the last byte of the compressed content fails the compressed-length check.
        RequestMessage answer = new RequestMessage("r", Arrays.copyOf(compressed, compressed.length - 1));
        assertFalse(answer.isCompressedLengthValid());
    }

    @Test
    public void requestMessage() {
        AccountManager.getInstance().getLoginInfo().setCode("AAAAKg==");
        byte[] frame = MessageParser.buildRequestMessage(
                "{\"requestId\":\"r\",\"method\":\"POST\",\"url\":\"/a/b\",\"data\":\"x\"}").encode();
        // Bytes 16–17 hold the request line's length, 11 for "POST /a/b\r\n". The body "x" follows
        // it inside the compressed content.
        assertEquals("POST /a/b\r\n".length(), ByteUtils.bytesToShort(Arrays.copyOfRange(frame, 16, 18)));
        assertEquals(1, frame[21]);
        assertEquals(1, frame[32]);
        // The code set from "AAAAKg==" shows up as 42 in bytes 28–31.
        assertEquals(42, ByteUtils.bytesToInt(Arrays.copyOfRange(frame, 28, 32)));
        assertEquals("POST /a/b\r\nx", new String(Compressor.decompress(content(frame))));
    }

    @Test
    public void compressorAndBytes() {
        byte[] text = ByteUtils.stringToBytes("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        assertArrayEquals(text, Compressor.decompress(Compressor.compress(text)));
        // Compressing nothing gives nothing, and content that does not decompress gives an empty
        // array rather than an exception.
        assertEquals(0, Compressor.compress(new byte[0]).length);
        assertEquals(0, Compressor.decompress(new byte[]{1, 2, 3}).length);

        byte[] four = new byte[4];
        // Integers are big-endian, so 0x01020304 gives {1, 2, 3, 4}, and {-1, -1, -1, -2} is
        // 0xFFFFFFFE, which is -2. Arrays of the wrong length give 0.
        ByteUtils.intToBytes(0x01020304, four);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, four);
        assertEquals(-2, ByteUtils.bytesToInt(new byte[]{-1, -1, -1, -2}));
        assertEquals(0, ByteUtils.bytesToInt(new byte[3]));
        assertEquals(0x0102, ByteUtils.bytesToShort(new byte[]{1, 2}));
        assertEquals(0, ByteUtils.bytesToShort(new byte[4]));

        byte[] bytes = new byte[21];
        bytes[0] = 10;
        // HexDump writes four-byte groups separated by spaces, twenty bytes to a line, so the 21st
        // byte starts a new line; null gives "[]".
        assertEquals("[0a000000 00000000 00000000 00000000 00000000\n00]", HexDump.toHexString(bytes));
        assertEquals("[]", HexDump.toHexString(null));
    }

    @Test
    public void loginMessages() {
        // Content is extracted only from a state-3 answer whose frame holds all of it. State 1
        // gives nothing, and so does a frame cut to 40 bytes, which holds the 36-byte header and
        // only 4 of the 5 content bytes.
        assertEquals(5, new LoginMessage().extractResponseContent(frame(2, 3, 0, new byte[5], false)).length);
        assertEquals(0, new LoginMessage().extractResponseContent(frame(2, 1, 0, new byte[5], false)).length);
        byte[] shortened = frame(2, 3, 0, new byte[5], false);
        assertEquals(0, new LoginMessage().extractResponseContent(Arrays.copyOf(shortened, 40)).length);

        byte[] stage2 = new LoginMessage(new byte[16], new byte[]{1}).encode();
        // The two-argument message is a 36-byte header plus 48 bytes of content, with the second
        // argument's byte at content offset 32.
        assertEquals(36 + 48, stage2.length);
        assertEquals(1, stage2[36 + 32]);

        // The userId is trimmed of spaces, and text that is not XML gives "".
        assertEquals("AAAAKg==", new LoginResultParser("<r><userId> AAAAKg== </userId></r>").getUserId());
        assertEquals("", new LoginResultParser("not xml").getUserId());
        LoginInfo info = new LoginInfo();
        info.setCode("AAABAA==");
        // The code is read from Base64: "AAABAA==" gives 256, and an empty code gives -1.
        assertEquals(256, info.getCode());
        info.setCode("");
        assertEquals(-1, info.getCode());
    }
}
