/*
 * Encrypts and decrypts byte payloads with AES-CBC and authenticates them with HMAC-SHA256 keyed
 * by the same secret. encrypt builds a self-describing blob: a version byte, the plaintext length
 * as a little-endian int, a 16-byte random IV, a 32-byte HMAC, then the ciphertext. decrypt parses
 * that layout, recomputes the HMAC over ciphertext, IV and key, and only then decrypts. Both
 * return null when a security or I/O exception occurs. The single shared instance registers the
 * Bouncy Castle provider once.
 */
package com.lorbebex.tomoauth.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoLib {

    public static final int INTEGER_SIZE = 4;
    public static final int BYTES_SIZE = 1;

    private static final byte VERSION = 1;

    private static final int IV_LENGTH = 16;
    private static final int HMAC_LENGTH = 32;

    private final static String SECRET_KEY_ALGORITHM = "AES";
    private final static String ENCRYPT_ALGORITHM = "AES/CBC/PKCS7Padding";
    private final static String DECRYPT_ALGORITHM = "AES/CBC/PKCS7Padding";

    private final static String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * The nested holder defers creating the instance, and registering the provider, until the
     * first getInstance call.
     */
    private static class CryptoLibHolder {
        private static CryptoLib INSTANCE = new CryptoLib();
    }

    public static final CryptoLib getInstance() {
        return CryptoLibHolder.INSTANCE;
    }

    private CryptoLib() {
        // The PKCS7Padding transformation name resolves through this provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    public byte[] encrypt(String key, String plainText) {
        // The key uses the platform default charset and the plaintext uses UTF-8, so callers
        // decrypting must encode the key the same way.
        return this.encrypt(key.getBytes(), plainText.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] encrypt(byte[] key, byte[] plainText) {
        byte[] encryptedData = null;

        try {
            byte[] iv = this.generateIv();

            Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
            // AES accepts only 16, 24 or 32 byte keys; any other length throws here, is caught
            // below and yields null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, SECRET_KEY_ALGORITHM),
                    new IvParameterSpec(iv));

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

            cipherOutputStream.write(plainText);
            cipherOutputStream.flush();
            // Closing runs the cipher's final step, which writes the last padded block; without it
            // the ciphertext would be truncated.
            cipherOutputStream.close();

            byte[] cipherText = outputStream.toByteArray();
            byte[] hmac = calculateHmac(key, iv, cipherText);

            // Example: a 20-byte plaintext pads to 32 bytes of ciphertext, so the blob is 1 + 4 +
            // 16 + 32 + 32 = 85 bytes.
            ByteBuffer buffer = ByteBuffer
                    .allocate(INTEGER_SIZE + BYTES_SIZE + iv.length + hmac.length + cipherText.length)
                    .order(ByteOrder.LITTLE_ENDIAN);

            encryptedData = buffer.put(VERSION).putInt(plainText.length) // datasize + metadata
                    .put(iv).put(hmac).put(cipherText).array();

        } catch (GeneralSecurityException | IOException exception) {
            exception.printStackTrace();
        }
        return encryptedData;
    }

    public byte[] decrypt(String key, byte[] data) {
        return this.decrypt(key.getBytes(), data);
    }

    public byte[] decrypt(byte[] key, byte[] data) {

        // Input shorter than the 53-byte header throws BufferUnderflowException, which the catch
        // below does not handle.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // The version byte and plaintext length are read only to advance past them and are not
        // checked.
        buffer.get();
        buffer.getInt();

        byte[] iv = new byte[IV_LENGTH];
        byte[] hmac = new byte[HMAC_LENGTH];

        buffer.get(iv);
        buffer.get(hmac);

        // Everything after the HMAC is treated as ciphertext.
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);

        byte[] plainText = null;

        try {
            byte[] calculatedHmac = calculateHmac(key, iv, cipherText);

            // Compare the calculated HMAC with the retrieved HMAC
            if (Arrays.equals(hmac, calculatedHmac)) {
                Cipher cipher = Cipher.getInstance(DECRYPT_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, SECRET_KEY_ALGORITHM),
                        new IvParameterSpec(iv));

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

                cipherOutputStream.write(cipherText);
                cipherOutputStream.flush();
                cipherOutputStream.close();

                plainText = outputStream.toByteArray();
            } else {
                // Thrown into the catch below, so a mismatch also returns null.
                throw new GeneralSecurityException("Calculated HMAC mismatch. ");
            }
        } catch (GeneralSecurityException | IOException exception) {
            exception.printStackTrace();
        }
        return plainText;
    }

    private byte[] generateIv() {
        byte[] iv = new byte[IV_LENGTH];

        // A fresh random IV per call makes equal plaintexts encrypt differently.
        new SecureRandom().nextBytes(iv);

        return iv;
    }

    private byte[] calculateHmac(byte[] key, byte[] iv, byte[] cipherText)
            throws GeneralSecurityException {

        // The MAC input is ciphertext, then IV, then key; byte order has no effect since only byte
        // arrays are put.
        return calculateHmac(key,
                ByteBuffer.allocate(key.length + iv.length + cipherText.length)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .put(cipherText)
                        .put(iv)
                        .put(key)
                        .array());
    }

    private byte[] calculateHmac(byte[] key, byte[] message)
            throws GeneralSecurityException {

        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));

        return mac.doFinal(message);
    }
}
