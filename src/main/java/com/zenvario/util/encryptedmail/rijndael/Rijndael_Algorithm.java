package com.zenvario.util.encryptedmail.rijndael;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * Rijndael with 128-bit blocks (AES), keyed with the "key" of
 * Rijndael.properties. Text is encrypted as UTF-8 and the cipher text is
 * written as hex digits, so that it can stand in a mail header or body.
 * A missing or unusable key, or text that does not decrypt, gives an
 * InvalidKeyException.
 */
public class Rijndael_Algorithm {
    /**
     * ECB with PKCS5 padding: the same text under the same key always gives the same hex, and the
     * cipher text is a whole number of 16-byte blocks, so 32 hex digits per block.
     */
    private static final String Transformation = "AES/ECB/PKCS5Padding";

    public static String encryptString(String text) throws InvalidKeyException {
        try {
            byte[] b = getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
            StringBuffer sHex = new StringBuffer();

            for (int counter=0; counter<b.length; counter++)
                sHex.append(Integer.toHexString((b[counter] & 0xff) | 0x100).substring(1));
            return sHex.toString();
        }
        catch (InvalidKeyException e) {
            // Rethrown as is, so a message such as the missing-key one reaches the caller
            // unwrapped.
            throw e;
        }
        catch (Exception e) {
            // Bad padding, bad hex or any other failure comes out as InvalidKeyException, so
            // callers need catch only that one type.
            throw new InvalidKeyException(e.toString(), e);
        }
    }

    // White space around the hex (such as the line break after a mail body) is ignored
    public static String decryptString(String text) throws InvalidKeyException {
        try {
            return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(fromHex(text.trim())), "UTF-8");
        }
        catch (InvalidKeyException e) {
            throw e;
        }
        catch (Exception e) {
            throw new InvalidKeyException(e.toString(), e);
        }
    }

    private static Cipher getCipher(int mode) throws Exception {
        // The key is looked up on every call, but the file is read only once, so the key is fixed
        // for the run.
        String sKey = Rijndael_Properties.getProperty("key", null);
        if (sKey == null)
            throw new InvalidKeyException("No key in Rijndael.properties");

        Cipher cipher = Cipher.getInstance(Transformation);
        // The hex must give 16, 24 or 32 bytes (32, 48 or 64 digits), or init fails.
        cipher.init(mode, new SecretKeySpec(fromHex(sKey.trim()), "AES"));
        return cipher;
    }

    /**
     * Digits that are not hex throw NumberFormatException from parseInt, which the callers wrap as
     * InvalidKeyException.
     */
    private static byte[] fromHex(String sHex) throws InvalidKeyException {
        if (sHex.length() % 2 != 0)
            throw new InvalidKeyException("Odd number of hex digits");

        byte[] b = new byte[sHex.length() / 2];
        for (int counter=0; counter<b.length; counter++)
            b[counter] = (byte) Integer.parseInt(sHex.substring(2 * counter, 2 * counter + 2), 16);
        return b;
    }
}
