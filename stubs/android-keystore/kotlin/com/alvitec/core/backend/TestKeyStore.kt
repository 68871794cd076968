/*
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: an "AndroidKeyStore" security
 * provider kept in memory, installed by the Robolectric start (TestAlviTecApp) and the tests, never
 * by the app's code. Its locked flag makes private keys refuse to decrypt, as a key bound to the
 * user's unlock does.
 */
package com.alvitec.core.backend

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import android.security.keystore.UserNotAuthenticatedException
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no "AndroidKeyStore" provider; this one keeps generated AES and HMAC keys and
 * RSA pairs in maps. An RSA private key decrypts only while [locked] is false, as a key bound to
 * the user's unlock does.
 */
object TestKeyStore {
    private val keys = HashMap<String, Key>()
    private val publics = HashMap<String, PublicKey>()

    /** While true, setting up a decrypt with a stored private key fails as the locked device does. */
    @Volatile var locked = false

    /** A stored private key; only this provider's cipher takes it. */
    private class Held(val key: PrivateKey) : PrivateKey {
        override fun getAlgorithm() = "RSA"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Keys())
    }

    private class Keys : Provider("AndroidKeyStore", "1", "test keystore") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = Store()
            })
            for (algorithm in listOf("AES", "HmacSHA256")) {
                putService(object : Service(this, "KeyGenerator", algorithm, Generator::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?) = Generator(algorithm)
                })
            }
            putService(object : Service(this, "KeyPairGenerator", "RSA", Pairs::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = Pairs()
            })
            putService(object : Service(this, "Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", Unsealer::class.java.name, null,
                mapOf("SupportedKeyClasses" to Held::class.java.name)) {
                override fun newInstance(constructorParameter: Any?) = Unsealer()
            })
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); publics.remove(alias) }
        /**
         * The chain is always null in this stub, unlike Android's keystore, which returns a
         * certificate chain for a stored key pair.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = publics[alias]?.let { key ->
            object : Certificate("X.509") {
                override fun getPublicKey() = key
                override fun getEncoded() = key.encoded
                // verify accepts any key without checking a signature, unlike a real X.509
                // certificate, which throws when verification fails.
                override fun verify(key: PublicKey) {}
                override fun verify(key: PublicKey, sigProvider: String) {}
                override fun toString() = "test certificate"
            }
        }
        /**
         * No creation date is kept, so this gives null, unlike Android's keystore, which returns
         * the date the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key entry always throws here, while Android's keystore accepts imported
         * keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    private class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * Every key is 32 random bytes, whatever key size the spec asks for, unlike Android, which
         * honours the spec's size.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, algorithm).also { keys[alias] = it }
    }

    private class Pairs : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun generateKeyPair(): KeyPair {
            // Pairs are always 2048 bits, ignoring any key size in the spec.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
            keys[alias] = Held(pair.private)
            publics[alias] = pair.public
            return KeyPair(pair.public, Held(pair.private))
        }
    }

    /** Decrypts with a held private key through the JDK's own cipher, unless [locked]. */
    private class Unsealer : CipherSpi() {
        private val inner = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE")
        private fun open(mode: Int, key: Key): Key {
            // Every held key refuses while locked, whether or not its spec asked for user
            // authentication, unlike Android, which throws only for keys bound to the user's
            // unlock.
            if (locked) throw UserNotAuthenticatedException()
            return (key as Held).key
        }
        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = inner.init(opmode, open(opmode, key))
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            inner.init(opmode, open(opmode, key), params)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            inner.init(opmode, open(opmode, key), params)
        override fun engineSetMode(mode: String) {}
        override fun engineSetPadding(padding: String) {}
        override fun engineGetBlockSize() = 0
        override fun engineGetOutputSize(inputLen: Int) = inner.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = null
        override fun engineGetParameters(): AlgorithmParameters? = inner.parameters
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = inner.update(input, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
            inner.update(input, offset, len, output, outOffset)
        override fun engineDoFinal(input: ByteArray, offset: Int, len: Int): ByteArray = inner.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
            inner.doFinal(input, offset, len, output, outOffset)
    }
}
