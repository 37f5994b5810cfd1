/*
 * Stand-in for the maker's native crypto library, which can't be had here: a small working
 * replacement on javax.crypto, with only the calls that the app makes.
 */
package com.hik.mobileutility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MobileUtility {

    private static final MobileUtility instance = new MobileUtility();

    /** the library's own key, taken when the caller gives the empty key */
    private static final byte[] BUILT_IN_KEY = "vt.local.prefs.k".getBytes(StandardCharsets.UTF_8);

    private final SecureRandom random = new SecureRandom();

    public static MobileUtility getInstance() {
        return instance;
    }

    /** a new RSA key pair; the public key is X.509-encoded */
    public RSAKeyPair RSA_GenerateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            RSAKeyPair keyPair = new RSAKeyPair();
            keyPair.publicKey = pair.getPublic().getEncoded();
            keyPair.privateKey = pair.getPrivate();
            return keyPair;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA (PKCS#1 v1.5) decryption of what was encrypted with the pair's public key; empty when it fails */
    public byte[] RSA_DecryptByPrivateKey(RSAKeyPair keyPair, byte[] data, int length) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.privateKey);
            return cipher.doFinal(data, 0, length);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[0];
        }
    }

    /** AES-ECB of the data zero-filled to whole 16-byte blocks; empty when the key is not an AES key */
    public byte[] AES_ECB_Encrypt(byte[] data, int dataLength, byte[] key, int keyLength) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, keyLength, "AES"));
            return cipher.doFinal(Arrays.copyOf(data, (dataLength + 15) / 16 * 16));
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[0];
        }
    }

    /** AES-CBC of the text's UTF-8 bytes, written as Base64 of the random IV and the cipher text */
    public String AES_CBC_Encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] encrypted = cbc(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** undoes AES_CBC_Encrypt; empty when the text is not what it wrote with that key */
    public String AES_CBC_Decrypt(String text, String key) {
        try {
            byte[] all = Base64.getDecoder().decode(text);
            Cipher cipher = cbc(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    private static Cipher cbc(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = key.isEmpty() ? BUILT_IN_KEY : Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
