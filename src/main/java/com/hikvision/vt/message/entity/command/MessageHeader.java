/*
 * Models the fixed 36-byte header of each device frame. Setters fill the fields. buildFrame writes
 * them at fixed offsets after the magic "HKBT" and adds a checksum that sums header bytes from
 * offset 8 together with the content. decode reads the same offsets back from a received header of
 * exactly 36 bytes.
 */
package com.hikvision.vt.message.entity.command;

import com.hikvision.vt.util.ByteUtils;
import com.hikvision.vt.util.HexDump;
import com.hikvision.vt.util.Logger;

public class MessageHeader {

    private String magic = "HKBT";
    private int checksum = 0x0000;
    /**
     * 0x24 is 36 bytes, which is both the size buildFrame writes and the only length decode
     * accepts.
     */
    private int headerLength = 0x0024;
    private int contentLength = 0x0000;
    private short sequence = 0x0000;
    private short version = ByteUtils.bytesToShort(new byte[]{1, 0});
    private byte category = 0x00;
    private byte subType = 0x01;
    private short options = 0x0000;
    private int state = 0x0000;
    private int userId = 0x0000;
    /**
     * Written as 1 when the content is compressed and 0 otherwise.
     */
    private byte compressed = 0x00;
    private byte[] reserved = new byte[3];

    public MessageHeader() {

    }

    public int getState() {
        return state;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setCategory(byte category) {
        this.category = category;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setSequence(short sequence) {
        this.sequence = sequence;
    }

    public short getSequence() {
        return sequence;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed ? (byte) 1 : (byte) 0;
    }

    public byte[] encode(byte[] content) {
        return buildFrame(content, true);
    }

    public void decode(byte[] allBytes) {
        // An array of any other length is ignored and the old values stay. Magic, header length,
        // version and reserved bytes are never read back.
        if (allBytes != null && allBytes.length == headerLength) {
            byte[] checkSum = new byte[4];
            System.arraycopy(allBytes, 4, checkSum, 0, checkSum.length);
            checksum = ByteUtils.bytesToInt(checkSum);

            byte[] length = new byte[4];
            System.arraycopy(allBytes, 12, length, 0, length.length);
            contentLength = ByteUtils.bytesToInt(length);

            byte[] seq = new byte[2];
            System.arraycopy(allBytes, 16, seq, 0, seq.length);
            sequence = ByteUtils.bytesToShort(seq);

            category = allBytes[20];
            subType = allBytes[21];

            byte[] opt = new byte[2];
            System.arraycopy(allBytes, 22, opt, 0, opt.length);
            options = ByteUtils.bytesToShort(opt);

            byte[] stateBytes = new byte[4];
            System.arraycopy(allBytes, 24, stateBytes, 0, stateBytes.length);
            state = ByteUtils.bytesToInt(stateBytes);

            byte[] userIdBytes = new byte[4];
            System.arraycopy(allBytes, 28, userIdBytes, 0, userIdBytes.length);
            userId = ByteUtils.bytesToInt(userIdBytes);

            compressed = allBytes[32];

            Logger.debug("报文头16进制：" + HexDump.toHexString(allBytes));
        }
    }

    /**
     * Layout: magic 0-3, checksum 4-7, header length 8-11, content length 12-15, sequence 16-17,
     * version 18-19, category 20, subtype 21, options 22-23, state 24-27, user ID 28-31,
     * compressed flag 32, reserved 33-35. isNeedSum only controls whether the sum is saved in the
     * checksum field.
     */
    public byte[] buildFrame(byte[] content, boolean isNeedSum) {
        byte[] headerFrame = new byte[headerLength];
        byte[] fourBytes = new byte[4];
        byte[] twoBytes = new byte[2];
        System.arraycopy(magic.getBytes(), 0, headerFrame, 0, fourBytes.length);
        ByteUtils.intToBytes(headerLength, fourBytes);
        System.arraycopy(fourBytes, 0, headerFrame, 8, fourBytes.length);
        ByteUtils.intToBytes(contentLength, fourBytes);
        System.arraycopy(fourBytes, 0, headerFrame, 12, fourBytes.length);
        ByteUtils.shortToBytes(sequence, twoBytes);
        System.arraycopy(twoBytes, 0, headerFrame, 16, twoBytes.length);
        ByteUtils.shortToBytes(version, twoBytes);
        System.arraycopy(twoBytes, 0, headerFrame, 18, twoBytes.length);
        headerFrame[20] = category;
        headerFrame[21] = subType;
        ByteUtils.shortToBytes(options, twoBytes);
        System.arraycopy(twoBytes, 0, headerFrame, 22, twoBytes.length);
        ByteUtils.intToBytes(state, fourBytes);
        System.arraycopy(fourBytes, 0, headerFrame, 24, fourBytes.length);
        ByteUtils.intToBytes(userId, fourBytes);
        System.arraycopy(fourBytes, 0, headerFrame, 28, fourBytes.length);
        headerFrame[32] = compressed;
        System.arraycopy(reserved, 0, headerFrame, 33, reserved.length);

        // The sum adds bytes 8 to 35 plus every content byte, each read as unsigned, so the magic
        // and checksum slots are left out. For example, header bytes totalling 50 with content
        // {0x01, 0xFF} give 50 + 1 + 255 = 306.
        int sum = 0;
        for (int i = 8; i < headerFrame.length; ++i) {
            sum += headerFrame[i] & 0xFF;
        }
        if (content != null && content.length != 0) {
            for (byte b : content) {
                sum += b & 0xFF;
            }
        }
        if (isNeedSum) {
            checksum = sum;
        }
        // The sum is written at offset 4 even when isNeedSum is false.
        ByteUtils.intToBytes(sum, fourBytes);
        System.arraycopy(fourBytes, 0, headerFrame, 4, fourBytes.length);

        return headerFrame;
    }
}
