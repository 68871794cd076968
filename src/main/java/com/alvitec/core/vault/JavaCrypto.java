/*
 * Static helpers over the JCA: random bytes from one shared SecureRandom, HMAC, SHA-256, a
 * single-block HKDF expand, AES-GCM seal and open, and 32-byte integer encoding. seal puts the
 * nonce before the ciphertext, exactly where open reads it, so the two must stay paired.
 */
package com.alvitec.core.vault;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;

public final class JavaCrypto {
    public static final JavaCrypto INSTANCE = new JavaCrypto();
    public static final SecureRandom rng = new SecureRandom();

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        rng.nextBytes(b);
        return b;
    }

    public static byte[] hmac(String algo, byte[] key, byte[] data) {
        try {
            // The algorithm name is built by prefixing "Hmac", so "SHA256" selects HmacSHA256; an
            // empty key makes SecretKeySpec throw, and that is rethrown unchecked.
            Mac mac = Mac.getInstance("Hmac" + algo);
            mac.init(new SecretKeySpec(key, "Hmac" + algo));
            return mac.doFinal(data);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** HKDF-Expand with HMAC-SHA256, producing 32 bytes. */
    public static byte[] hkdfExpand(byte[] prk, byte[] info) {
        byte[] okm = new byte[32];
        byte[] t = new byte[0];
        int written = 0;
        int counter = 1;
        // With HMAC-SHA256 each block is 32 bytes, so the loop runs once: counter 1, n = min(32,
        // 32) = 32, and the result is HMAC(prk, info || 0x01).
        while (written < 32) {
            t = hmac("SHA256", prk, ArraysKt.plus(ArraysKt.plus(t, info), new byte[]{(byte) counter}));
            int n = Math.min(t.length, 32 - written);
            ArraysKt.copyInto(t, okm, written, 0, n);
            written += n;
            counter++;
        }
        return okm;
    }

    public static byte[] sha256(byte[] b) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /**
     * A random password under [rules]: letters, with digits and symbols when the rules ask for
     * them, and at least one character of each asked-for kind, so 20 with both holds a digit and a
     * symbol somewhere.
     */
    public static String password(PasswordRules rules) {
        String letters = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        String digits = "23456789";
        String symbols = "!#$%&*+-=?@_";
        java.util.List<String> kinds = new java.util.ArrayList<>();
        kinds.add(letters);
        if (rules.getDigits()) kinds.add(digits);
        if (rules.getSymbols()) kinds.add(symbols);
        StringBuilder all = new StringBuilder();
        for (String kind : kinds) all.append(kind);
        int length = Math.max(rules.getLength(), kinds.size());
        char[] out = new char[length];
        // One of each kind first, the rest from all of them, then shuffled so the kinds sit anywhere.
        for (int i = 0; i < length; i++) {
            String from = i < kinds.size() ? kinds.get(i) : all.toString();
            out[i] = from.charAt(rng.nextInt(from.length()));
        }
        for (int i = length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            char c = out[i];
            out[i] = out[j];
            out[j] = c;
        }
        return new String(out);
    }

    /** AES-GCM with a random 12-byte nonce, returned in front of the ciphertext. */
    public static byte[] seal(byte[] key, byte[] plain) {
        try {
            byte[] nonce = random(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The output is the ciphertext followed by a 128-bit tag, so a 5-byte plain gives
            // 12 + 5 + 16 = 33 bytes in all.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return ArraysKt.plus(nonce, c.doFinal(plain));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte[] open(byte[] key, byte[] blob) {
        try {
            blob.getClass();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the nonce and the rest is ciphertext plus tag, so a blob
            // under 12 bytes or with a bad tag throws.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, blob, 0, 12));
            return c.doFinal(blob, 12, blob.length - 12);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte[] unsigned32(BigInteger n) {
        // toByteArray adds a sign byte, so a 256-bit value with its top bit set comes back as 33
        // bytes and the leading byte is cut; 255 gives 2 bytes, padded with 30 zeros.
        byte[] b = n.toByteArray();
        if (b.length == 32) {
            return b;
        }
        return b.length > 32 ? ArraysKt.copyOfRange(b, b.length - 32, b.length) : ArraysKt.plus(new byte[32 - b.length], b);
    }

    /** Rethrows any exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites and the cast is erased, so checked
        // exceptions pass through unchanged; callers write throw rethrow(e) so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
