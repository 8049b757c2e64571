/*
 * Checks that two CryptoHelper instances that exchanged encoded public keys can decrypt each
 * other's text in both directions, including non-ASCII text. It also checks that a helper holding
 * only one side's public key cannot read the other's messages.
 */
package com.velvoza.mipsdkmobile.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void peersThatExchangedKeysReadEachOthersText() {
        CryptoHelper client = new CryptoHelper();
        CryptoHelper server = new CryptoHelper();
        assertTrue(client.isKeyMissing());
        client.setPeerKey(server.getEncodedPublicKey());
        server.setPeerKey(client.getEncodedPublicKey());

        String secret = client.encrypt("<Communication><Command>Login</Command></Communication>");
        // The first 15 characters of the plain text are exactly "<Communication>", so this checks
        // that the ciphertext does not begin with the plain text.
        assertNotEquals("<Communication>", secret.substring(0, 15));
        assertEquals("<Communication><Command>Login</Command></Communication>", server.decrypt(secret));
        assertEquals("pässwörd 2048", client.decrypt(server.encrypt("pässwörd 2048")));
    }

    @Test
    public void aThirdPartyDerivesAnotherKey() {
        CryptoHelper client = new CryptoHelper(2048);
        CryptoHelper server = new CryptoHelper(2048);
        CryptoHelper intruder = new CryptoHelper(2048);
        client.setPeerKey(server.getEncodedPublicKey());
        intruder.setPeerKey(server.getEncodedPublicKey());

        // The intruder pairs the server's public key with its own keys and never sees the client's
        // key. Its derived key therefore differs, and decryption gives something other than the
        // original text.
        assertNotEquals("secret", intruder.decrypt(client.encrypt("secret")));
    }
}
