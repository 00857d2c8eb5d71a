package co.torvizo.mobiletoken;

import com.tozny.crypto.android.AesCbcWithIntegrity;

/**
 * Class that handles encryption and decryption of card data.
 */
class CardCrypto {
    /**
     * Decrypts a buffer that has been encrypted with encrypt().
     * @param keys Secret keys needed to decrypt.
     * @param buffer Data to decrypt.
     * @return Decrypted data, or an empty string if the operation could not be completed.
     */
    public static String decrypt(AesCbcWithIntegrity.SecretKeys keys, String buffer) {
        // Any exception yields an empty string. Callers then treat unreadable data as no digits
        // entered.
        try {
            buffer = AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(buffer), keys);
        } catch (Exception e) {
            buffer = "";
        }
        return buffer;
    }

    /**
     * Encrypts data into a string using AesCbcWithIntegrity, so card data is not kept in memory
     * as plain text.
     * @param keys Secret keys used to encrypt.
     * @param buffer Data to encrypt.
     * @return Encrypted string, or an empty string if the operation could not be completed.
     */
    public static String encrypt(AesCbcWithIntegrity.SecretKeys keys, String buffer) {
        // On failure the field becomes an empty string, which later decrypts to no digits.
        try {
            buffer = AesCbcWithIntegrity.encrypt(buffer, keys).toString();
        } catch (Exception e) {
            buffer = "";
        }
        return buffer;
    }
}
