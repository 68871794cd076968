/*
 * Keeps the password vault's keys in the Android Keystore and does the crypto with them. seal
 * encrypts with the RSA public key and needs no unlock, while unseal decrypts with the private
 * key, which works only within 300 seconds of a user unlock; failures become VaultLocked or
 * VaultKeyLost. The MADE flag in preferences lets liveKey tell a key that vanished or was revoked
 * from one never made, and lost() clears the checked cache so seal fetches a fresh key. tag
 * computes HMAC tags with a lazily loaded key, and wrap encrypts under per-scope AES grant keys.
 */
package com.alvitec.app.vault;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import com.alvitec.core.vault.NoScreenLock;
import com.alvitec.core.vault.VaultKeyLost;
import com.alvitec.core.vault.VaultLocked;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/**
 * Keystore-backed keys for the vault: an RSA pair that seals passwords, an HMAC key for tags and
 * per-scope AES grant keys.
 */
public final class KeystoreVaultKeys {
    private static final String PROVIDER = "AndroidKeyStore";

    private static final String VAULT_KEY = "vault";

    /**
     * Joined directly to the scope string to name each grant key entry, so scope "a" maps to alias
     * "vault-grant-a".
     */
    private static final String GRANT_KEY = "vault-grant-";

    private static final String TAG_KEY = "vault-tag";

    /** OAEP with SHA-256 and MGF1 over SHA-1, shared by sealing and unsealing. */
    public static final OAEPParameterSpec OAEP =
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    /** How many seconds one unlock keeps the vault key usable. */
    private static final int UNLOCK_SECONDS = 300;

    /**
     * Set once the vault key has been made, so a missing key with this set counts as lost rather
     * than never made.
     */
    private static final String MADE = "made";

    /**
     * Only written, by lost(), in this class.
     */
    private static final String LOST = "lost";

    public final Context context;

    public final KeyStore store;

    public final SharedPreferences prefs;

    /**
     * Pairs a rebuilt vault public key with the elapsedRealtime millisecond it was checked; null
     * forces seal to check the key again.
     */
    public volatile Pair checked;

    /**
     * Caches the HMAC key after its first load or creation, so later tag calls skip the keystore
     * lookup.
     */
    public volatile SecretKey tagKey;

    public KeystoreVaultKeys(Context context) {
        try {
            this.context = context;
            KeyStore store = KeyStore.getInstance(PROVIDER);
            // An AndroidKeyStore instance must be loaded before entries can be read; null means no
            // password or input stream.
            store.load(null);
            this.store = store;
            // Any exception in setup is rethrown unchanged through sneakyThrow.
            this.prefs = context.getSharedPreferences("vault-keys", Context.MODE_PRIVATE);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The public half, minting the pair first if there isn't one. A pair that is still here is
     * checked first; a revoked one is dropped and replaced.
     */
    public final PublicKey liveKey() {
        try {
            KeyStore store = this.store;
            Key found = store.getKey(VAULT_KEY, null);
            PrivateKey privateKey = null;
            if (found instanceof PrivateKey) {
                privateKey = (PrivateKey) found;
            }
            Certificate cert = store.getCertificate(VAULT_KEY);
            PublicKey publicKey = null;
            if (cert != null) {
                publicKey = cert.getPublicKey();
            }
            // Both halves must be present; a lone half falls through to the branch below and
            // counts as lost if MADE is set.
            if (privateKey != null && publicKey != null) {
                // Setting up a decrypt fails on a revoked key; a key that only needs an unlock is still good.
                try {
                    // Only init is attempted, so no data is decrypted and no unlock prompt is
                    // needed.
                    Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                            .init(Cipher.DECRYPT_MODE, privateKey, OAEP);
                    made();
                    return publicKey;
                } catch (UserNotAuthenticatedException e) {
                    made();
                    return publicKey;
                } catch (KeyPermanentlyInvalidatedException e2) {
                    // The revoked entry is deleted and control falls through to mint a replacement
                    // pair.
                    lost();
                }
            } else if (prefs.getBoolean(MADE, false)) {
                // A missing key with MADE set is recorded as lost; with MADE unset this is the
                // first creation.
                lost();
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
            // Each unlock lasts UNLOCK_SECONDS. SHA-1 is listed as a digest because the OAEP spec
            // uses MGF1 over SHA-1. Enrolling a new biometric does not revoke the key.
            generator.initialize(new KeyGenParameterSpec.Builder(VAULT_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(UNLOCK_SECONDS,
                            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    .setInvalidatedByBiometricEnrollment(false)
                    .build());
            PublicKey generated = generator.generateKeyPair().getPublic();
            made();
            return generated;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** Forgets the dead vault key and records that it was lost. */
    public final void lost() {
        // Clearing the cache first stops seal from reusing the dead key's public half; anything
        // sealed to the old key can no longer be unsealed.
        checked = null;
        try {
            store.deleteEntry(VAULT_KEY);
        } catch (Throwable th) {
            // A failed delete is swallowed so that the LOST flag is still written.
            ResultKt.createFailure(th);
        }
        prefs.edit().putBoolean(LOST, true).apply();
    }

    public final void made() {
        SharedPreferences prefs = this.prefs;
        // Writes only on the first call, avoiding a preferences write on every successful check.
        if (!prefs.getBoolean(MADE, false)) {
            prefs.edit().putBoolean(MADE, true).apply();
        }
    }

    public final void deleteGrant(String scope) {
        try {
            store.deleteEntry(GRANT_KEY + scope);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * Grant keys are only looked up here and never created; this class has no code that generates
     * them.
     */
    public final SecretKey grantKey(String scope)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String name = "vault-grant-" + scope;
        Key found = store.getKey(name, null);
        SecretKey grant = null;
        if (found instanceof SecretKey) {
            grant = (SecretKey) found;
        }
        if (grant != null) {
            return grant;
        }
        throw new IllegalStateException("Grant key " + scope + " is gone");
    }

    /**
     * Encrypts to the vault's public key. A checked public key is reused for ten seconds.
     *
     * @throws NoScreenLock when the device has no screen lock
     */
    public final byte[] seal(byte[] password) {
        try {
            if (!context.getSystemService(KeyguardManager.class).isDeviceSecure()) {
                // Clearing the cache makes the next call after a screen lock is set re-check the
                // key through liveKey.
                checked = null;
                throw new NoScreenLock("Saving passwords needs a screen lock");
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            long now = SystemClock.elapsedRealtime();
            Pair p = checked;
            PublicKey key;
            // The cache lasts 10000 ms: checked at 50000 and called at 58000 gives 8000, so the
            // key is reused; at 60000 the difference is 10000 and liveKey runs again.
            if (p == null || now - ((Number) p.getSecond()).longValue() >= 10000) {
                PublicKey live = liveKey();
                // Rebuilds the key from its X.509 encoding, so encryption runs on an ordinary RSA
                // public key rather than the keystore's key object.
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(live.getEncoded()));
                checked = new Pair(publicKey, Long.valueOf(now));
                key = publicKey;
            } else {
                key = (PublicKey) p.getFirst();
            }
            key.getClass();
            // With 2048-bit RSA and SHA-256 OAEP, input is capped at 256 − 2·32 − 2 = 190 bytes; a
            // longer password makes doFinal throw.
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP);
            return cipher.doFinal(password);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final String tag(String data) {
        try {
            SecretKey key = tagKey;
            if (key == null) {
                synchronized (this) {
                    key = tagKey;
                    if (key == null) {
                        KeyStore store = this.store;
                        Key found = store.getKey(TAG_KEY, null);
                        SecretKey key2 = null;
                        if (found instanceof SecretKey) {
                            key2 = (SecretKey) found;
                        }
                        if (key2 == null) {
                            KeyGenerator generator = KeyGenerator.getInstance("HmacSHA256", PROVIDER);
                            // No user authentication is required, so tags work while the vault is
                            // locked.
                            generator.init(new KeyGenParameterSpec.Builder(
                                    TAG_KEY, KeyProperties.PURPOSE_SIGN).build());
                            key = generator.generateKey();
                        } else {
                            key = key2;
                        }
                        tagKey = key;
                    }
                }
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            // The data is encoded as UTF-8 and the 32-byte MAC is Base64-encoded without line
            // breaks, giving 44 characters. The same data always yields the same tag.
            return Base64.encodeToString(
                    mac.doFinal(StringsKt.encodeToByteArray(data)), Base64.NO_WRAP);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Decrypts with the vault's private key.
     *
     * @throws VaultLocked     the key needs an unlock first
     * @throws VaultKeyLost    the key is missing, revoked or can't decrypt
     */
    public final byte[] unseal(byte[] password) {
        try {
            Key found = store.getKey(VAULT_KEY, null);
            PrivateKey privateKey = null;
            if (found instanceof PrivateKey) {
                privateKey = (PrivateKey) found;
            }
            if (privateKey == null) {
                // A missing key is reported without calling lost(), so the LOST flag is left
                // unchanged.
                throw new VaultKeyLost();
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey, OAEP);
                return cipher.doFinal(password);
            } catch (UserNotAuthenticatedException e) {
                throw new VaultLocked("The vault is locked");
            } catch (KeyPermanentlyInvalidatedException e2) {
                lost();
                throw new VaultKeyLost();
            } catch (GeneralSecurityException e3) {
                // Covers any other failure, including ciphertext that doesn't decrypt under this
                // key.
                throw new VaultKeyLost();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final byte[] wrap(String scope, byte[] data) {
        try {
            scope.getClass();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With no IV given, a fresh random IV is generated for each call, so wrapping the same
            // data twice gives different output.
            cipher.init(Cipher.ENCRYPT_MODE, grantKey(scope));
            byte[] iv = cipher.getIV();
            // The output is the IV followed by the ciphertext and GCM tag; with the usual 12-byte
            // IV and 16-byte tag, 5 bytes of data become 33.
            return ArraysKt.plus(iv, cipher.doFinal(data));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** Rethrows any throwable unchanged, checked ones included, without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased and unchecked, so no ClassCastException occurs;
        // the RuntimeException return type lets callers write throw so the compiler accepts their
        // paths.
        throw (T) thrown;
    }
}
