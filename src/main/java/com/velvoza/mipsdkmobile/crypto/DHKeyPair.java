/*
 * Pairs a Diffie-Hellman private value with its public value as generateKeyPair produces them.
 * Both are set only in the constructor and have no setters.
 */
package com.velvoza.mipsdkmobile.crypto;

import com.velvoza.mipsdkmobile.Logger;

import java.math.BigInteger;

/**
 * 
 * Class to store the private and public key
 *
 */
public class DHKeyPair {

    private BigInteger privateKey;
    private BigInteger publicKey;

    public DHKeyPair(BigInteger privateKey, BigInteger publicKey) {
    	// Writes nothing while Logger's switch is off.
    	Logger.logDebug("DHKeyPair", "lib creates");
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public BigInteger getPrivateKey() {
        return privateKey;
    }

    public BigInteger getPublicKey() {
        return publicKey;
    }
}
