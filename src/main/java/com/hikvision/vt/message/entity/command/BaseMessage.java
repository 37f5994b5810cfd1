/*
 * Base for protocol messages: a 36-byte header kept in a MessageHeader plus the content bytes, and
 * for received compressed frames the raw compressed bytes as well. parse splits a received frame
 * and decompresses the content when told to. encode builds a header from the current content and
 * puts it in front. The validity checks compare the stored header's length and checksum with
 * values recomputed from the content, or from the compressed bytes for compressed frames.
 */
package com.hikvision.vt.message.entity.command;

import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.Compressor;
import com.hikvision.vt.util.HexDump;
import com.hikvision.vt.util.Logger;

public abstract class BaseMessage {
    protected String type = "";

    protected MessageHeader header = new MessageHeader();

    protected byte[] content = new byte[0];

    protected byte[] compressedContent = new byte[0];


    public BaseMessage() {
    }

    public BaseMessage(String type, byte[] headerFrame, byte[] content) {
        this.type = type;
        // A header that is not exactly 36 bytes, or null content, only logs a warning: the type is
        // still set but the header stays default and the content stays empty.
        if (headerFrame == null || headerFrame.length != 36) {
            Logger.warn("报文头长度错误！");
        } else {
            if (content == null) {
                Logger.warn("报文内容为空！");
            } else {
                header.decode(headerFrame);
                this.content = content;
            }
        }
    }

    /**
     * Null is ignored, so the previous content is kept.
     */
    protected void setContent(byte[] content) {
        if (content != null) {
            this.content = content;
        }
    }

    protected void parse(byte[] message, boolean isCompressed) {
        // A null or too-short message changes nothing. Example: a 50-byte message gives a 36-byte
        // header and 14 content bytes.
        if (message != null && message.length >= 36) {
            byte[] headerFrame = new byte[36];
            System.arraycopy(message, 0, headerFrame, 0, headerFrame.length);
            header.decode(headerFrame);
            header.setCompressed(isCompressed);

            byte[] content = new byte[message.length - 36];
            System.arraycopy(message, 36, content, 0, message.length - 36);

            this.content = isCompressed ? Compressor.decompress(content) : content;
            // Compressed bytes are kept only for compressed frames, because the compressed length
            // and checksum checks compare the header against them rather than against the
            // decompressed content.
            compressedContent = isCompressed ? content : new byte[0];
        }
    }

    public byte[] encode() {
        return ByteUtils.concat(header.encode(content), content);
    }

    public String getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentHex() {
        return HexDump.toHexString(content);
    }

    public String getContentText() {
        return ByteUtils.bytesToString(content);
    }

    public int getState() {
        return header.getState();
    }

    public int getSequence() {
        return header.getSequence();
    }

    public boolean isLengthValid() {
        Logger.debug("消息头中的内容长度 = " + header.getContentLength() + " 实际消息内容长度 = " + content.length);
        return header.getContentLength() == content.length;
    }

    public boolean isCompressedLengthValid() {
        Logger.debug("压缩后，消息头中的内容长度 = " + header.getContentLength() + " 实际消息内容长度 = " + compressedContent.length);
        return header.getContentLength() == compressedContent.length;
    }

    public boolean isEmpty() {
        return content == null || content.length == 0;
    }

    public boolean isChecksumValid() {
        int checksum1 = header.getChecksum();
        // Rebuilds a header for the content and reads its checksum from bytes 4 to 7, to compare
        // with the checksum the received header carried.
        byte[] headerFrame = header.buildFrame(content, false);
        byte[] checkSumBytes = new byte[4];
        System.arraycopy(headerFrame, 4, checkSumBytes, 0, checkSumBytes.length);
        int checkSum2 = ByteUtils.bytesToInt(checkSumBytes);

        return checksum1 == checkSum2;
    }

    public boolean isCompressedChecksumValid() {
        int checksum1 = header.getChecksum();
        // Same comparison, but over the compressed bytes kept by parse.
        byte[] headerFrame = header.buildFrame(compressedContent, false);
        byte[] checkSumBytes = new byte[4];
        System.arraycopy(headerFrame, 4, checkSumBytes, 0, checkSumBytes.length);
        int checkSum2 = ByteUtils.bytesToInt(checkSumBytes);

        return checksum1 == checkSum2;
    }
}
