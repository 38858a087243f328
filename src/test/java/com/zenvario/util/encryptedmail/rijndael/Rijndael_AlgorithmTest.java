/*
 * Both strings must end in InvalidKeyException: "not-hex!" has an even length but fails hex
 * parsing, and "00112233" yields four bytes, short of one 16-byte AES block.
 */
package com.zenvario.util.encryptedmail.rijndael;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;

import org.junit.jupiter.api.Test;

public class Rijndael_AlgorithmTest {
    @Test
    public void textThatDoesNotDecryptIsInvalidKey() {
        assertThrows(InvalidKeyException.class, () -> Rijndael_Algorithm.decryptString("not-hex!"));
        assertThrows(InvalidKeyException.class, () -> Rijndael_Algorithm.decryptString("00112233"));
    }
}
