/*
 * Stores a credential encrypted: key() fetches or creates the AES key under the "device-token"
 * alias, and save() serializes the credential to JSON with WireJson, encrypts it, and writes the
 * Base64 blob to prefs under "sealed". Every save asks key() afresh, so once the key exists the
 * same keystore key is reused across calls.
 */
package com.alvitec.app.system;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.alvitec.core.backend.BackendKt;
import com.alvitec.core.backend.Credential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/**
 * Seals a credential with an AES-GCM key held in the Android Keystore and
 * stores the sealed bytes in preferences.
 */
public final class KeystoreCredentialStore {
    public SharedPreferences prefs;

    /**
     * Loading the keystore with null needs no password; the generated key is bound to GCM with no
     * padding, so any cipher used with it must match that transformation.
     */
    public static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);

        /* Reuse the stored key; null means mint a new one. */
        Key existing = store.getKey("device-token", null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }

        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(
            new KeyGenParameterSpec.Builder(
                "device-token",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        );
        return gen.generateKey();
    }

    /**
     * The credential that save sealed, or null when none is stored or it can't be opened, for
     * example after the keystore key was lost.
     */
    public final Credential load() {
        String stored = prefs.getString("sealed", null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV that save put in front; the rest is ciphertext and tag.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
            byte[] plain = cipher.doFinal(sealed, 12, sealed.length - 12);
            return BackendKt.WireJson.decodeFromString(Credential.Companion.serializer(), new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public final void save(Credential entry) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher chooses a fresh one for each save; it must be read
            // back after init.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // iv then ciphertext-and-tag in one blob
            byte[] iv = cipher.getIV();
            // doFinal returns the ciphertext with the GCM tag appended; prefixing the IV keeps
            // everything decryption needs in a single value.
            byte[] sealed = ArraysKt.plus(iv, cipher.doFinal(
                StringsKt.encodeToByteArray(BackendKt.WireJson.encodeToString(Credential.Companion.serializer(), entry))
            ));
            // NO_WRAP keeps the Base64 on one line; apply writes asynchronously and overwrites any
            // earlier sealed value.
            prefs.edit().putString("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP)).apply();
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw only lets the method end without a return
            // value.
            throw rethrow(thrown);
        }
    }

    /* Rethrows any throwable unchecked, as the calling code does not declare it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
