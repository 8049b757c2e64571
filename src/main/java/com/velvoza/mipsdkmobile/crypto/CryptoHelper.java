/*
 * Runs one Diffie-Hellman exchange, then encrypts and decrypts with the AES key it yields. The
 * constructor picks a modulus and generates this side's key pair, and getEncodedPublicKey gives
 * the value to send to the peer. setPeerKey must be called with the peer's key before encrypt or
 * decrypt, which otherwise throw NullPointerException because aesCipher is still null;
 * isKeyMissing tells whether that step has happened.
 */
package com.velvoza.mipsdkmobile.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidParameterException;

public class CryptoHelper {

	private DiffieHellman diffieHellman = new DiffieHellman();
    private DHKeyPair keyPair = null;
    AesCipher aesCipher = null;

    public CryptoHelper() {
        this.diffieHellman.use1024Modulus();
        keyPair = diffieHellman.generateKeyPair();
    }

    public CryptoHelper(int modulus) {
        // Only 1024 and 2048 are accepted; any other value throws InvalidParameterException before
        // any key is generated.
        if (modulus == 2048) {
            this.diffieHellman.use2048Modulus();
        } else if (modulus == 1024) {
            this.diffieHellman.use1024Modulus();
        } else {
            throw new InvalidParameterException();
        }
        keyPair = diffieHellman.generateKeyPair();
    }

    // returns our public key, base64-encoded
    public String getEncodedPublicKey() {
        BigInteger publicKey = keyPair.getPublicKey();
        // convert the key to little-endian byte order
        byte[] bytes = publicKey.toByteArray();
        // toByteArray is big-endian two's complement and may start with a zero sign byte, which
        // becomes a trailing zero after the reversal.
        bytes = reverse(bytes);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    // sets the public key from our peer
    public void setPeerKey(String encodedPublicKey) {
        // decode key from Base64, and convert it to big-endian byte order
        byte[] bytes = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        // reverse works in place, so the decoded array itself becomes the big-endian input.
        BigInteger publicKey = new BigInteger(reverse(bytes));
        // generate shared secret and create AES cipher
        byte[] keyBytes = diffieHellman.computeSharedSecret(
                16 /* iv */ + 32 /* key */, publicKey, keyPair.getPrivateKey());

        // Calling setPeerKey again replaces the cipher, derived from the same local key pair.
        aesCipher = new AesCipher(keyBytes);
    }

    public String encrypt(String text) {
        return aesCipher.encrypt(text);
    }

    public String decrypt(String text) {
        return aesCipher.decrypt(text);
    }

    public boolean isKeyMissing() {
        return aesCipher == null;
    }

    // reverses byte-array (useful for switching byte order)
    private byte[] reverse(byte[] bytes) {
        // Swaps mirrored positions in place, leaving the middle byte of an odd length where it is;
        // {1, 2, 3} becomes {3, 2, 1}, and the same array is returned.
        for (int i = 0; i < bytes.length / 2; i++) {
            byte temp = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = temp;
        }
        return bytes;
    }
}
