package com.hikvision.vt.util;

import com.hik.mobileutility.MobileUtility;
import com.hik.mobileutility.RSAKeyPair;

/**
 * 加密工具类
 */
public class CryptoUtil {

    /**
     * 非对称加密秘钥对
     */
    private static RSAKeyPair keyPair;

    /**
     * 对称加密秘钥
     */
    private static byte[] aesKey = new byte[0];

    /**
     * 生成密钥对
     *
     * @return 密钥对中的公钥
     */
    public static byte[] generateKeyPair() {
        keyPair = MobileUtility.getInstance().RSA_GenerateKeyPair();
        return keyPair.publicKey;
    }

    /**
     * 非对称解密
     *
     * @param data 数据
     * @return 解密后数据
     */
    public static byte[] rsaDecrypt(byte[] data) {
        return MobileUtility.getInstance().RSA_DecryptByPrivateKey(keyPair, data, data.length);
    }

    /**
     * 对称加密
     *
     * @param data 数据
     * @param key  秘钥
     * @return 加密后的数据
     */
    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        return MobileUtility.getInstance().AES_ECB_Encrypt(data, data.length, key, key.length);
    }

    /**
     * 设置AES加密秘钥
     *
     * @param key 秘钥
     */
    public static void setAesKey(byte[] key) {
        if (key == null) {
            aesKey = new byte[0];
        } else {
            aesKey = key;
        }
    }

    /**
     * 获取AES加密秘钥
     *
     * @return 加密秘钥
     */
    public static byte[] getAesKey() {
        return aesKey;
    }
}
