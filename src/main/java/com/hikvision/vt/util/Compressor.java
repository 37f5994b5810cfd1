/*
 * Deflates a byte array in one pass and inflates it back with a buffer that grows until all the
 * output fits; null or empty input gives an empty array in both directions.
 */
package com.hikvision.vt.util;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 压缩类
 */
public class Compressor {

    /**
     * 压缩数据
     *
     * @param data 原始数据
     * @return 压缩后的数据
     */
    public static byte[] compress(byte[] data) {
        byte[] ret;

        // 数据为空
        if (data == null || data.length == 0) {
            ret = new byte[0];
            return ret;
        }

        // 压缩后可能比原始数据大, 所以需要为压缩预留缓存空间
        int space = 10 + Double.valueOf(Math.ceil(data.length + 0.25f)).intValue();

        // 临时压缩结果
        byte[] compressed = new byte[data.length + space];

        // deflate压缩
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();

        // The buffer holds 2n + 11 bytes, so 100 bytes in gives ceil(100.25) = 101 plus 10, that
        // is 111 spare and 211 in total; finish() before this call lets one deflate emit the whole
        // stream.
        int size = deflater.deflate(compressed);
        deflater.end();

        // 真实压缩后大小
        ret = Arrays.copyOf(compressed, size);

        return ret;
    }

    /**
     * 解压
     *
     * @param data 待解压数据
     * @return 解压后数据
     */
    public static byte[] decompress(byte[] data) {
        byte[] ret;

        // 数据为空
        if (data == null || data.length == 0) {
            ret = new byte[0];
            return ret;
        }

        // 一般解压后数据比解压前大
        byte[] decompressed = new byte[data.length * 20];

        // deflate解压
        Inflater inflater = new Inflater();
        inflater.setInput(data);

        try {
            int size = inflater.inflate(decompressed);
            // 缓存写满时扩大一倍继续解压
            while (size == decompressed.length) {
                // A full buffer doubles and inflation goes on into the new second half; 10 input
                // bytes start with 200, and if all 200 fill, the buffer grows to 400 with output
                // resuming at offset 200.
                decompressed = Arrays.copyOf(decompressed, size * 2);
                size += inflater.inflate(decompressed, size, decompressed.length - size);
            }

            // 解压后大小
            ret = Arrays.copyOf(decompressed, size);
        } catch (DataFormatException e) {
            // Corrupt input gives an empty array, and finally still ends the inflater.
            e.printStackTrace();
            ret = new byte[0];
        } finally {
            inflater.end();
        }

        return ret;
    }
}
