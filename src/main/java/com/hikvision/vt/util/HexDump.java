/*
 * Formats bytes as lowercase hex inside square brackets, with a space after each group of four
 * bytes and a line break after every twentieth byte.
 */
package com.hikvision.vt.util;

/**
 * Hex Dump工具类
 */
public class HexDump {

    /**
     * 字节数组转为16进制字符串
     *
     * @param data 字节数组
     * @return 16进制字符串
     */
    public static String toHexString(byte[] data) {
        StringBuilder buffer = new StringBuilder("");
        String ret;

        // Null or empty input gives "[]".
        if (data == null || data.length <= 0) {
            ret = "[]";
        } else {
            buffer.append("[");

            for (int index = 0; index < data.length; ++index) {
                //如果字节低于0x10，即需要一位表示的字节，需要在前面补0
                String hex = Integer.toHexString(data[index] & 0xff);
                if (hex.length() < 2) {
                    buffer.append(0);
                }
                buffer.append(hex);

                // No separator follows the last byte, so {0x01, 0xab, 0x00, 0x10, 0xff} gives
                // [01ab0010 ff].
                if (index % 4 == 3 && index != data.length - 1) { // 4个字节加一个空格
                    if (index % 20 == (20 - 1)) { // 20字节换行
                        buffer.append("\n");
                    } else {
                        buffer.append(" ");
                    }
                }
            }

            buffer.append("]");
            ret = buffer.toString();
        }

        return ret;
    }
}
