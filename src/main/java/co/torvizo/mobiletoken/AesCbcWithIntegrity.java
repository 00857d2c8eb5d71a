package co.torvizo.mobiletoken;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Short names for the AES-CBC with HMAC routines that CardCrypto and the activity use.
 */
class AesCbcWithIntegrity extends com.tozny.crypto.android.AesCbcWithIntegrity {
    /**
     * Decrypts to a string.
     */
    static String a(CipherTextIvMac civ, SecretKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        return decryptString(civ, keys);
    }

    /**
     * Encrypts a string.
     */
    static CipherTextIvMac a(String plaintext, SecretKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        return encrypt(plaintext, keys);
    }

    /**
     * Generates new random keys.
     */
    static SecretKeys b() throws GeneralSecurityException {
        return generateKey();
    }
}
