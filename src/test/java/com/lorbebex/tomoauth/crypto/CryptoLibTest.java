/*
 * Runs CryptoLib's encrypt and decrypt through getInstance. Checks the blob's size and
 * little-endian header, a UTF-8 round trip, and error cases: null for a wrong key, a flipped byte
 * or a bad key length, and an exception for a too-short blob.
 */
package com.lorbebex.tomoauth.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Tests the two jobs, encrypt and decrypt, through the singleton a caller uses.
 */
class CryptoLibTest {

    private static final String KEY = "0123456789abcdef";

    private final CryptoLib cryptoLib = CryptoLib.getInstance();

    @Test
    void encryptGivesVersionLengthIvHmacAndPaddedCiphertext() {
        byte[] blob = cryptoLib.encrypt(KEY, "twenty bytes of text");

        // 85 is 1 version byte plus 4 length bytes plus the IV, HMAC and padded ciphertext for
        // this 20-byte ASCII text.
        assertEquals(85, blob.length);
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, buffer.get());
        assertEquals(20, buffer.getInt());
    }

    @Test
    void decryptGivesBackTheTextAsUtf8() {
        // The non-ASCII characters take several UTF-8 bytes each, so the byte comparison checks
        // the encoding.
        String text = "Grüße, 世界";

        byte[] plainText = cryptoLib.decrypt(KEY, cryptoLib.encrypt(KEY, text));

        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), plainText);
    }

    @Test
    void errorPaths() {
        byte[] blob = cryptoLib.encrypt(KEY, "twenty bytes of text");

        // This key has the same 16-byte length, so only the mismatch can cause the null.
        assertNull(cryptoLib.decrypt("fedcba9876543210", blob), "another key");

        byte[] tampered = blob.clone();
        // XOR with 1 flips the lowest bit of the final ciphertext byte.
        tampered[tampered.length - 1] ^= 1;
        assertNull(cryptoLib.decrypt(KEY, tampered), "a ciphertext byte flipped");

        assertNull(cryptoLib.encrypt("short", "text"), "a 5-byte key");

        // Unlike the other failures, this one throws instead of returning null.
        assertThrows(BufferUnderflowException.class,
                () -> cryptoLib.decrypt(KEY, new byte[52]), "data shorter than the header");
    }
}
