/*
 * Converts between big-endian byte arrays and ints or shorts and between strings and UTF-8 bytes,
 * and joins two byte arrays. Null or wrong-length input gives 0 or an empty result.
 */
package com.hikvision.vt.util;

import java.io.UnsupportedEncodingException;

/**
 * 数据工具类
 */
public class ByteUtils {

    /**
     * 字节数组转int
     *
     * @param data 字节数组
     * @return 整数
     */
    public static int bytesToInt(byte[] data) {
        // Only a four-byte array is read; {0x00, 0x00, 0x01, 0x02} gives 0x102, that is 258, and
        // {0xff, 0xff, 0xff, 0xff} gives -1.
        if (data == null || data.length != 4) {
            return 0;
        }

        // 高位在数组前, 低位在数组后

        return (data[3] & 0xff) | (data[2] << 8 & 0xff00)
                | (data[1] << 16 & 0xff0000) | (data[0] << 24 & 0xff000000);
    }

    /**
     * int转字节数组
     *
     * @param value 值
     * @param data  字节数组
     */
    public static void intToBytes(int value, byte[] data) {
        if (data == null || data.length != 4) {
            data = new byte[4];
        }

        // 高位在前，低位在后

        for (int index = 0; index < data.length; index++) {
            // Index 0 takes the top byte with a shift of 24 and index 3 the low byte with a shift
            // of 0, so 258 fills the array as 00 00 01 02.
            int shift = (data.length - 1 - index) * 8;
            data[index] = (byte) (value >> shift & 0xff);
        }
    }

    /**
     * short转字节数组
     *
     * @param value 值
     * @param data  字节数组
     */
    public static void shortToBytes(short value, byte[] data) {
        if (data == null || data.length != 2) {
            data = new byte[2];
        }

        // 高位在前，低位在后

        for (int index = 0; index < data.length; index++) {
            // Index 0 gets the high byte with a shift of 8, so 0x1234 becomes 12 34.
            int shift = (data.length - 1 - index) * 8;
            data[index] = (byte) (value >> shift & 0xff);
        }
    }

    /**
     * 字符串转字节数组
     *
     * @param string 字符串
     * @return 字节数组
     */
    public static byte[] stringToBytes(String string) {
        byte[] bytes;

        // Null becomes an empty array, so callers always get a non-null result.
        if (string == null) {
            bytes = new byte[0];
        } else {
            try {
                bytes = string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                bytes = string.getBytes();
            }
        }

        return bytes;
    }

    /**
     * 合并字节数组
     *
     * @param arr1 数组1
     * @param arr2 数组2
     * @return 合并后的数组
     */
    public static byte[] concat(byte[] arr1, byte[] arr2) {
        byte[] ret;

        // The result is always a new array that shares no storage with either argument; a null
        // side counts as empty, and two nulls give an empty array.
        if (arr1 == null && arr2 == null) {
            ret = new byte[0];
        } else if (arr1 == null) {
            ret = new byte[arr2.length];
            System.arraycopy(arr2, 0, ret, 0, arr2.length);
        } else if (arr2 == null) {
            ret = new byte[arr1.length];
            System.arraycopy(arr1, 0, ret, 0, arr1.length);
        } else {
            ret = new byte[arr1.length + arr2.length];
            System.arraycopy(arr1, 0, ret, 0, arr1.length);
            System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);
        }

        return ret;
    }

    /**
     * 字节数组转short
     *
     * @param data 字节数组
     * @return 短整数
     */
    public static short bytesToShort(byte[] data) {
        if (data == null || data.length != 2) {
            return 0;
        }

        // Masking the high byte as well keeps a negative first byte from sign-extending; {0x12,
        // 0x34} gives 0x1234.
        return (short) ((data[1] & 0xff) | ((data[0] & 0xff) << 8));
    }

    /**
     * 字节数组转字符串
     *
     * @param data 字节数组
     * @return 字符串
     */
    public static String bytesToString(byte[] data) {
        String value;

        try {
            // trim strips leading and trailing characters up to U+0020, which also removes zero
            // padding left at the end of fixed-size buffers.
            value = data == null ? "" : new String(data, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            value = new String(data).trim();
        }

        return value;
    }
}
