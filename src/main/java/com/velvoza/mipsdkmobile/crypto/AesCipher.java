/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding from the BC provider. The
 * IV and key are cut from one key buffer given at construction. Ciphertext is passed around as
 * Base64 text, and every call builds a fresh Cipher from the same IV and key, so one instance
 * serves many messages.
 */
package com.velvoza.mipsdkmobile.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private byte[] iv = new byte[16];
    private byte[] key = new byte[32];

    private static final String TAG =
            "com.velvoza.mipsdkmobile.b.d";

    public AesCipher(byte[] keyBytes) {
        // keyBytes must hold at least 48 bytes: bytes 0 to 15 become the IV and bytes 16 to 47 the
        // key; extra bytes are ignored, and shorter input throws RuntimeException.
        if (keyBytes.length < 16 + 32)
            throw new RuntimeException("Invalid keyBytes size!");

        System.arraycopy(keyBytes, 0, iv, 0, 16);
        System.arraycopy(keyBytes, 16, key, 0, 32);
    }

    public String encrypt(String text) {
        // createCipher returns null on failure, and both methods would then throw
        // NullPointerException at getOutputSize.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        // getBytes uses the platform default charset, which decrypt also uses to rebuild the text.
        byte[] textBytes = text.getBytes();
        // create output buffer sized by the cipher (fits any overhead produced by this cipher)
        byte[] output = new byte[cipher.getOutputSize(textBytes.length)];
        try {
            // update emits whole blocks and doFinal adds the padded last block after them.
            // Example: 20 bytes of text give 16 bytes from update and 16 from doFinal, filling the
            // 32-byte buffer.
            int updateLength = cipher.update(textBytes, 0, textBytes.length, output, 0);
            cipher.doFinal(output, updateLength);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        // Android's DEFAULT flag wraps lines at 76 characters and ends with a newline.
        return Base64.encodeToString(output, Base64.DEFAULT);
    }

    public String decrypt(String encryptedText) {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        int encryptedLength = encryptedBytes.length;
        // create output buffer sized by the cipher (fits any overhead produced by this cipher)
        byte[] output = new byte[cipher.getOutputSize(encryptedLength)];
        int updateLength = 0, finalLength = 0;
        try {
            updateLength = cipher.update(encryptedBytes, 0, encryptedLength, output, 0);
            finalLength = cipher.doFinal(output, updateLength);
        } catch (Exception ex) {
            // Any failure, including bad padding from a wrong key, returns null.
            return null;
        }
        // For decryption, getOutputSize over-estimates, so only the bytes actually produced are
        // turned into text. Example: 32 encrypted bytes of a 20-byte text give 16 from update plus
        // 4 from doFinal.
        return new String(output,0, updateLength + finalLength);
    }

    private Cipher createCipher(int opmode) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
            aes.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return aes;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
