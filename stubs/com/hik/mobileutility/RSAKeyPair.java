/*
 * Stand-in for the key pair of the maker's native crypto library, which can't be had here:
 * the encoded public key that goes to the device, and the private key that stays.
 */
package com.hik.mobileutility;

import java.security.PrivateKey;

public class RSAKeyPair {

    public byte[] publicKey;

    PrivateKey privateKey;
}
