package com.garbelio.commontools;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obscure string encryption
 */
public class StringEncryption {

    private static final String LOGTAG = "StringEncryption";
    private byte[] encryptionKey;

    /**
     * Initialize string encryption with an encryption key
     * @param key Byte key (16, 24 or 32 bytes)
     */
    public StringEncryption(byte [] key) {
        encryptionKey = key;
    }

    /**
     * Encrypt a string and return it in base64
     *
     * @param plainText String to encrypt
     * @return Encrypted data
     */
    public String encrypt(String plainText) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        byte[] plainTextBytes = plainText.getBytes();
        byte [] checkBytes = new byte[]{(byte) (plainTextBytes.length % 255), -1};
        checkBytes[1] = checkBytes[0];
        byte[] head = cipher.update(checkBytes);
        // Both bytes stay buffered inside the first block: no output, as null or an empty array.
        if (head != null && head.length != 0) {
            throw new AssertionError("Unexpected data on padding encryption");
        }
        byte[] buf = cipher.doFinal(plainTextBytes);
        return new String(Base64Coder.encode(buf));
    }

    /**
     * Decrypt a Base64-encoded encrypted string back to its original form
     * @param encrypted Encrypted bas64 string
     * @return Decrypted string
     */
    public String decrypt(String encrypted) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
        byte[] bytes = cipher.doFinal(Base64Coder.decode(encrypted));
        byte check = bytes[0],
             lengthCheck = (byte)((bytes.length - 2) % 255),
                check2 = bytes[1];
        if (check != check2 || check != lengthCheck) {
            Log.w(LOGTAG,"Incorrect check bytes on an encrypted token");
            return "";
        }
        return new String(bytes, 2, bytes.length - 2);
    }

    /**
     * Make an AES cipher in selected mode based on selected password
     *
     * @param mode Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE
     * @return Properly initialized cipher ready for use
     * @throws Exception Misaligned password
     */
    private Cipher getCipher(int mode) throws Exception {
        String encodingAlgorithm = "AES";
        // Create Key
        SecretKeySpec keySpecification = new SecretKeySpec(
                encryptionKey, encodingAlgorithm);
        // Create Cipher
        Cipher cipher = Cipher.getInstance(encodingAlgorithm);
        // Initialize
        cipher.init(mode, keySpecification);
        return cipher;
    }

}
