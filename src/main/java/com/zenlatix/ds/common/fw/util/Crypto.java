/*
 * Encrypts and decrypts a short string with AES-CBC under the class key. Every result starts with
 * a fresh random IV, so decrypt reads the IV it needs back from its own input. encrypt and decrypt
 * share only the key and transformation constants.
 */
package com.zenlatix.ds.common.fw.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encoding of a password that stands in a conf file: AES with a fixed key and a random
 * IV, written as Base64 of the IV followed by the cipher text.
 */
public final class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    /** Fixed, so that the runner reads an encrypted conf with no other input. */
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
        0x28, 0x67, 0x5f, 0x39, 0x66, 0x78, 0x04, 0x6F, 0x29, 0x6b, 0x0e, 0x53, 0x1B, 0x12, 0x5F, 0x64
    }, "AES");

    private Crypto() {
        // NOP
    }

    public static String encrypt(final String plain) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks: "secret" (6 bytes) gives 16 cipher
        // bytes, 32 bytes with the IV, and 44 Base64 chars. The random IV makes each call's output
        // differ.
        final byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        final byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(final String encrypted) throws GeneralSecurityException {
        final byte[] in = Base64.getDecoder().decode(encrypted);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are the IV, and input shorter than that makes IvParameterSpec
        // throw IllegalArgumentException. A damaged body may fail the padding check with
        // BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

}
