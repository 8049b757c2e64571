/*
 * Diffie-Hellman arithmetic with generator 2 over one of two fixed moduli. A caller must first
 * pick a modulus with use1024Modulus or use2048Modulus; until then modulus and generator are null,
 * and generateKeyPair or computeSharedSecret would throw NullPointerException. generateKeyPair
 * raises the generator to a random exponent. computeSharedSecret raises the peer's public value to
 * the local private exponent, then trims or repeats the result's bytes to the requested length.
 * The chosen modulus lives in instance fields, so each instance works in one group at a time.
 */
package com.velvoza.mipsdkmobile.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DiffieHellman {

    // 1024-bit modulus value, used by Diffie-Hellman algorithm
    private static final byte[] MODULUS_1024_BYTES = new byte[]{
            (byte) 0xf4, (byte) 0x88, (byte) 0xfd, (byte) 0x58, (byte) 0x4e, (byte) 0x49,
            (byte) 0xdb, (byte) 0xcd, (byte) 0x20, (byte) 0xb4, (byte) 0x9d, (byte) 0xe4,
            (byte) 0x91, (byte) 0x07, (byte) 0x36, (byte) 0x6b, (byte) 0x33, (byte) 0x6c,
            (byte) 0x38, (byte) 0x0d, (byte) 0x45, (byte) 0x1d, (byte) 0x0f, (byte) 0x7c,
            (byte) 0x88, (byte) 0xb3, (byte) 0x1c, (byte) 0x7c, (byte) 0x5b, (byte) 0x2d,
            (byte) 0x8e, (byte) 0xf6, (byte) 0xf3, (byte) 0xc9, (byte) 0x23, (byte) 0xc0,
            (byte) 0x43, (byte) 0xf0, (byte) 0xa5, (byte) 0x5b, (byte) 0x18, (byte) 0x8d,
            (byte) 0x8e, (byte) 0xbb, (byte) 0x55, (byte) 0x8c, (byte) 0xb8, (byte) 0x5d,
            (byte) 0x38, (byte) 0xd3, (byte) 0x34, (byte) 0xfd, (byte) 0x7c, (byte) 0x17,
            (byte) 0x57, (byte) 0x43, (byte) 0xa3, (byte) 0x1d, (byte) 0x18, (byte) 0x6c,
            (byte) 0xde, (byte) 0x33, (byte) 0x21, (byte) 0x2c, (byte) 0xb5, (byte) 0x2a,
            (byte) 0xff, (byte) 0x3c, (byte) 0xe1, (byte) 0xb1, (byte) 0x29, (byte) 0x40,
            (byte) 0x18, (byte) 0x11, (byte) 0x8d, (byte) 0x7c, (byte) 0x84, (byte) 0xa7,
            (byte) 0x0a, (byte) 0x72, (byte) 0xd6, (byte) 0x86, (byte) 0xc4, (byte) 0x03,
            (byte) 0x19, (byte) 0xc8, (byte) 0x07, (byte) 0x29, (byte) 0x7a, (byte) 0xca,
            (byte) 0x95, (byte) 0x0c, (byte) 0xd9, (byte) 0x96, (byte) 0x9f, (byte) 0xab,
            (byte) 0xd0, (byte) 0x0a, (byte) 0x50, (byte) 0x9b, (byte) 0x02, (byte) 0x46,
            (byte) 0xd3, (byte) 0x08, (byte) 0x3d, (byte) 0x66, (byte) 0xa4, (byte) 0x5d,
            (byte) 0x41, (byte) 0x9f, (byte) 0x9c, (byte) 0x7c, (byte) 0xbd, (byte) 0x89,
            (byte) 0x4b, (byte) 0x22, (byte) 0x19, (byte) 0x26, (byte) 0xba, (byte) 0xab,
            (byte) 0xa2, (byte) 0x5e, (byte) 0xc3, (byte) 0x55, (byte) 0xe9, (byte) 0x2f,
            (byte) 0x78, (byte) 0xc7
    };

    /**
     * Signum 1 reads the bytes as a positive big-endian magnitude, so a leading byte with its high
     * bit set is not taken as a sign.
     */
    private static final BigInteger MODULUS_1024 = new BigInteger(1, MODULUS_1024_BYTES);
    /**
     * Both moduli share this generator; the use methods copy it into the instance field together
     * with the modulus.
     */
    private static final BigInteger GENERATOR = BigInteger.valueOf(2);

    // 2048-bit modulus value, used by Diffie-Hellman algorithm
    private static final byte[] MODULUS_2048_BYTES = new byte[]{
            (byte) 0x87, (byte) 0xa8, (byte) 0xe6, (byte) 0x1d, (byte) 0xb4, (byte) 0xb6,
            (byte) 0x66, (byte) 0x3c, (byte) 0xff, (byte) 0xbb, (byte) 0xd1, (byte) 0x9c,
            (byte) 0x65, (byte) 0x19, (byte) 0x59, (byte) 0x99, (byte) 0x8c, (byte) 0xee,
            (byte) 0xf6, (byte) 0x08, (byte) 0x66, (byte) 0x0d, (byte) 0xd0, (byte) 0xf2,
            (byte) 0x5d, (byte) 0x2c, (byte) 0xee, (byte) 0xd4, (byte) 0x43, (byte) 0x5e,
            (byte) 0x3b, (byte) 0x00, (byte) 0xe0, (byte) 0x0d, (byte) 0xf8, (byte) 0xf1,
            (byte) 0xd6, (byte) 0x19, (byte) 0x57, (byte) 0xd4, (byte) 0xfa, (byte) 0xf7,
            (byte) 0xdf, (byte) 0x45, (byte) 0x61, (byte) 0xb2, (byte) 0xaa, (byte) 0x30,
            (byte) 0x16, (byte) 0xc3, (byte) 0xd9, (byte) 0x11, (byte) 0x34, (byte) 0x09,
            (byte) 0x6f, (byte) 0xaa, (byte) 0x3b, (byte) 0xf4, (byte) 0x29, (byte) 0x6d,
            (byte) 0x83, (byte) 0x0e, (byte) 0x9a, (byte) 0x7c, (byte) 0x20, (byte) 0x9e,
            (byte) 0x0c, (byte) 0x64, (byte) 0x97, (byte) 0x51, (byte) 0x7a, (byte) 0xbd,
            (byte) 0x5a, (byte) 0x8a, (byte) 0x9d, (byte) 0x30, (byte) 0x6b, (byte) 0xcf,
            (byte) 0x67, (byte) 0xed, (byte) 0x91, (byte) 0xf9, (byte) 0xe6, (byte) 0x72,
            (byte) 0x5b, (byte) 0x47, (byte) 0x58, (byte) 0xc0, (byte) 0x22, (byte) 0xe0,
            (byte) 0xb1, (byte) 0xef, (byte) 0x42, (byte) 0x75, (byte) 0xbf, (byte) 0x7b,
            (byte) 0x6c, (byte) 0x5b, (byte) 0xfc, (byte) 0x11, (byte) 0xd4, (byte) 0x5f,
            (byte) 0x90, (byte) 0x88, (byte) 0xb9, (byte) 0x41, (byte) 0xf5, (byte) 0x4e,
            (byte) 0xb1, (byte) 0xe5, (byte) 0x9b, (byte) 0xb8, (byte) 0xbc, (byte) 0x39,
            (byte) 0xa0, (byte) 0xbf, (byte) 0x12, (byte) 0x30, (byte) 0x7f, (byte) 0x5c,
            (byte) 0x4f, (byte) 0xdb, (byte) 0x70, (byte) 0xc5, (byte) 0x81, (byte) 0xb2,
            (byte) 0x3f, (byte) 0x76, (byte) 0xb6, (byte) 0x3a, (byte) 0xca, (byte) 0xe1,
            (byte) 0xca, (byte) 0xa6, (byte) 0xb7, (byte) 0x90, (byte) 0x2d, (byte) 0x52,
            (byte) 0x52, (byte) 0x67, (byte) 0x35, (byte) 0x48, (byte) 0x8a, (byte) 0x0e,
            (byte) 0xf1, (byte) 0x3c, (byte) 0x6d, (byte) 0x9a, (byte) 0x51, (byte) 0xbf,
            (byte) 0xa4, (byte) 0xab, (byte) 0x3a, (byte) 0xd8, (byte) 0x34, (byte) 0x77,
            (byte) 0x96, (byte) 0x52, (byte) 0x4d, (byte) 0x8e, (byte) 0xf6, (byte) 0xa1,
            (byte) 0x67, (byte) 0xb5, (byte) 0xa4, (byte) 0x18, (byte) 0x25, (byte) 0xd9,
            (byte) 0x67, (byte) 0xe1, (byte) 0x44, (byte) 0xe5, (byte) 0x14, (byte) 0x05,
            (byte) 0x64, (byte) 0x25, (byte) 0x1c, (byte) 0xca, (byte) 0xcb, (byte) 0x83,
            (byte) 0xe6, (byte) 0xb4, (byte) 0x86, (byte) 0xf6, (byte) 0xb3, (byte) 0xca,
            (byte) 0x3f, (byte) 0x79, (byte) 0x71, (byte) 0x50, (byte) 0x60, (byte) 0x26,
            (byte) 0xc0, (byte) 0xb8, (byte) 0x57, (byte) 0xf6, (byte) 0x89, (byte) 0x96,
            (byte) 0x28, (byte) 0x56, (byte) 0xde, (byte) 0xd4, (byte) 0x01, (byte) 0x0a,
            (byte) 0xbd, (byte) 0x0b, (byte) 0xe6, (byte) 0x21, (byte) 0xc3, (byte) 0xa3,
            (byte) 0x96, (byte) 0x0a, (byte) 0x54, (byte) 0xe7, (byte) 0x10, (byte) 0xc3,
            (byte) 0x75, (byte) 0xf2, (byte) 0x63, (byte) 0x75, (byte) 0xd7, (byte) 0x01,
            (byte) 0x41, (byte) 0x03, (byte) 0xa4, (byte) 0xb5, (byte) 0x43, (byte) 0x30,
            (byte) 0xc1, (byte) 0x98, (byte) 0xaf, (byte) 0x12, (byte) 0x61, (byte) 0x16,
            (byte) 0xd2, (byte) 0x27, (byte) 0x6e, (byte) 0x11, (byte) 0x71, (byte) 0x5f,
            (byte) 0x69, (byte) 0x38, (byte) 0x77, (byte) 0xfa, (byte) 0xd7, (byte) 0xef,
            (byte) 0x09, (byte) 0xca, (byte) 0xdb, (byte) 0x09, (byte) 0x4a, (byte) 0xe9,
            (byte) 0x1e, (byte) 0x1a, (byte) 0x15, (byte) 0x97
    };

    /**
     * Built with the same positive-magnitude rule as the 1024-bit value.
     */
    private static final BigInteger MODULUS_2048 = new BigInteger(1, MODULUS_2048_BYTES);


    /**
     * Both fields are null until one of the use methods runs. Switching later changes the group
     * for all later calls, while key pairs already generated stay tied to the old modulus.
     */
    private BigInteger modulus;
    private BigInteger generator;

    public void use1024Modulus() {
        modulus = MODULUS_1024;
        generator = GENERATOR;
    }

    public void use2048Modulus() {
        modulus = MODULUS_2048;
        generator = GENERATOR;
    }

    // generates a key pair
    public DHKeyPair generateKeyPair() {
        // create the private key from 160 bits of secure random
        SecureRandom secrand = new SecureRandom();
        // The single-argument BigInteger constructor reads these bytes as signed two's complement,
        // so the exponent falls between -2^159 and 2^159 - 1.
        byte privateKeyBytes[] = new byte[20];
        secrand.nextBytes(privateKeyBytes);
        BigInteger privateKey = new BigInteger(privateKeyBytes);
        // create the public key as (g ^ privateKey) mod modulus
        BigInteger publicKey = generator.modPow(privateKey, modulus);
        // return the key pair
        return new DHKeyPair(privateKey, publicKey);
    }


    /**
     * Protected so a subclass can change how the shared value is raised; it always reduces by the
     * currently selected modulus.
     */
    protected BigInteger modPow(BigInteger publicKey, BigInteger privateKey) {
        return publicKey.modPow(privateKey, modulus);
    }

    // uses our private key and a peer's public key to compute the shared secret
    // the 'size' parameter is the desired size of the secret in bytes
    public byte[] computeSharedSecret(int size, BigInteger publicKey,
                                      BigInteger privateKey) {
        // Both sides get the same value, because (g^a)^b and (g^b)^a are equal modulo the shared
        // modulus.
        BigInteger sharedKey = modPow(publicKey, privateKey);
        // toByteArray gives big-endian two's complement, possibly with an extra leading zero byte,
        // so bss can exceed the modulus length by one.
        byte[] bytes = sharedKey.toByteArray();
        int bss = bytes.length;
        byte[] secret = new byte[size];
        // Reading starts at the last, least significant byte, so secret[0] is the lowest byte and
        // the output runs little-endian.
        int k = bss - 1;
        for (int i = 0; i < size; i++) {
            secret[i] = bytes[k];

            --k;

            // When size exceeds the value's length, k wraps back to the last byte and the bytes
            // repeat: bytes {A, B, C} with size 5 give {C, B, A, C, B}. When size is smaller, only
            // the lowest bytes are used: a 128-byte value with size 48 yields bytes 127 down to
            // 80. A size of 0 returns an empty array.
            if (k < 0) k = bss - 1;
        }
        return secret;
    }

}
