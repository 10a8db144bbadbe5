/*
 * Each public method reads the whole source into memory, runs one doFinal and hands the bytes to
 * write(). digest hashes the key text to a fixed-length key, so any string, even a single
 * character, yields a valid AES key. The two formats cannot be read by each other's methods: the
 * old one has no IV or tag, while the new one relies on the 12-byte prefix that newEncrypt writes
 * and newDecrypt reads back.
 */
package com.taobao.sophix.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for patch files. Each call returns a new temporary file with the result, which the caller
 * copies and deletes; a failed call leaves no file. The old method is AES-128/ECB/PKCS5Padding
 * keyed by the MD5 of the key text. The new method is AES-256/GCM keyed by the SHA-256 of the key
 * text, with a random 12-byte IV ahead of the cipher text, so a wrong key always fails.
 */
public class SecurityUtil {

    private static final String OLD_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String NEW_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM nonce length in bytes; it is also the offset of the cipher text in a new-format file.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag to the cipher text, so new output is 12 + plaintext + 16 bytes;
     * for example, the 11-byte "patch bytes" becomes 39 bytes.
     */
    private static final int TAG_BITS = 128;

    public static File oldEncrypt(File src, String aesKey) throws Exception {
        return write(oldCipher(Cipher.ENCRYPT_MODE, aesKey).doFinal(Files.readAllBytes(src.toPath())));
    }

    public static File oldDecrypt(File src, String aesKey) throws Exception {
        return write(oldCipher(Cipher.DECRYPT_MODE, aesKey).doFinal(Files.readAllBytes(src.toPath())));
    }

    public static File newEncrypt(File src, String aesKey) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call means that encrypting the same file twice gives
        // different bytes.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE, aesKey, iv).doFinal(Files.readAllBytes(src.toPath()));
        // copyOf to the full length puts the IV at the front and zero-fills the rest, which
        // arraycopy then overwrites with the cipher text and tag.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return write(result);
    }

    public static File newDecrypt(File src, String aesKey) throws Exception {
        byte[] data = Files.readAllBytes(src.toPath());
        // The first 12 bytes are taken as the IV. An input shorter than that makes the length
        // below negative, so doFinal throws and no file is written.
        Cipher cipher = newCipher(Cipher.DECRYPT_MODE, aesKey, Arrays.copyOf(data, IV_LENGTH));
        // doFinal checks the tag before returning anything, so a wrong key or altered data throws
        // AEADBadTagException before write() is reached.
        return write(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
    }

    private static Cipher oldCipher(int mode, String aesKey) throws Exception {
        Cipher cipher = Cipher.getInstance(OLD_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(digest("MD5", aesKey), "AES"));
        return cipher;
    }

    private static Cipher newCipher(int mode, String aesKey, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(NEW_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(digest("SHA-256", aesKey), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static byte[] digest(String algorithm, String aesKey) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(aesKey.getBytes(StandardCharsets.UTF_8));
    }

    private static File write(byte[] data) throws Exception {
        // Reached only after doFinal succeeded, so a cipher failure never creates a file.
        File tmpFile = File.createTempFile("patch-aes", ".tmp");
        Files.write(tmpFile.toPath(), data);
        return tmpFile;
    }
}
