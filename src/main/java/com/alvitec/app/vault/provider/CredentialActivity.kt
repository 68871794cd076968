/*
 * Handles one credential-provider request per launch. onCreate decides whether the incoming intent
 * is a create request, a get request with a passkey option, or a plain password get, and sends it
 * to create, getPasskey or getPassword. Each handler writes its response or exception into a
 * shared result Intent and returns whether the request was handled, and onCreate then sets the
 * activity result and finishes. Get handlers read the chosen vault item from the "item" extra,
 * unlock its secrets and mark the item used. Create handlers either update an existing item for
 * the same site and username or insert a new Login item, building the WebAuthn data and signatures
 * by hand for passkeys.
 */
package com.alvitec.app.vault.provider

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.provider.PendingIntentHandler
import androidx.lifecycle.lifecycleScope
import com.alvitec.app.wiring
import com.alvitec.core.vault.Change
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.JavaCrypto
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Passkey
import com.alvitec.core.vault.Passkeys
import com.alvitec.core.vault.Secrets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import kotlin.io.encoding.ExperimentalEncodingApi

/** Credential-provider activity: saves created passwords and passkeys to the vault and answers password and passkey requests with the chosen item. */
@OptIn(ExperimentalEncodingApi::class)
class CredentialActivity : ComponentActivity() {
    /**
     * The work runs in lifecycleScope so that vault unlock prompts and IO can suspend, and the
     * activity always finishes once the coroutine completes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            val result = Intent()
            // A create request is checked first; a get request goes to getPassword unless one of
            // its options is a passkey option, so a request that mixes password and passkey
            // options is answered with a passkey.
            val handled = try {
                when {
                    PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent) != null -> create(result)
                    PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)?.credentialOptions?.any { it is GetPublicKeyCredentialOption } == true -> getPasskey(result)
                    else -> getPassword(result)
                }
            } catch (e: CreateCredentialException) {
                // Credential exceptions are written into result and still count as handled, so the
                // caller gets RESULT_OK carrying the exception rather than a plain cancel.
                PendingIntentHandler.setCreateCredentialException(result, e)
                true
            } catch (e: GetCredentialException) {
                PendingIntentHandler.setGetCredentialException(result, e)
                true
            }
            // handled is false only when a handler returns false, which happens when the user
            // doesn't unlock the vault.
            setResult(if (handled) RESULT_OK else RESULT_CANCELED, result)
            finish()
        }
    }

    /**
     * The intent parameter is the result Intent that receives the response; the request itself is
     * read from the activity's own intent through this.intent.
     */
    internal suspend fun create(intent: Intent): Boolean {
        val request = PendingIntentHandler.retrieveProviderCreateCredentialRequest(this.intent)
            ?: throw CreateCredentialUnknownException("No request")
        val caller = of(this, request.callingAppInfo)
        val requested = request.callingRequest
        val origin = caller.origin
        when (requested) {
            is CreatePasswordRequest -> {
                val username = requested.id
                val password = requested.password
                // A web caller's item stores its origin as the host; an app caller without an
                // origin stores caller.site instead.
                val host = origin ?: caller.site
                // "Create" for an account that already has an item updates that item's password rather than adding a second item for the same site/username.
                val owner = owner(wiring.vault, caller.site, username)
                if (owner != null) {
                    val id = owner.id
                    // The password is changed only when it differs, so saving the same password
                    // again leaves the item untouched, but verify runs either way.
                    if (!wiring.vault.samePassword(id, password)) wiring.vault.change(id, Change(password = password))
                    wiring.vault.verify(id, caller.site, host)
                }
                else {
                    // A package caller has no web site, so the new item is titled with the app's label.
                    val siteTitle = origin?.let { caller.site } ?: runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(caller.packageName, 0)).toString() }.getOrDefault(caller.packageName)
                    val vault = wiring.vault
                    // The username is trimmed only for the new item; the owner lookup above uses
                    // it as given.
                    vault.insert(vault.sealed(Draft(kind = Kind.Login, title = siteTitle, username = username.trim(), sites = listOf(ItemSite(caller.site, host, true)), secrets = Secrets(password = password))))
                }
                PendingIntentHandler.setCreateCredentialResponse(intent, CreatePasswordResponse())
                return true
            }

            is CreatePublicKeyCredentialRequest -> {
                // A null registration means the vault stayed locked, which makes onCreate report
                // RESULT_CANCELED.
                val registration = createPasskey(caller, requested) ?: return false
                PendingIntentHandler.setCreateCredentialResponse(intent, CreatePublicKeyCredentialResponse(registration))
                return true
            }

            else -> throw CreateCredentialUnknownException("Unsupported credential")
        }
    }

    internal suspend fun getPasskey(intent: Intent): Boolean {
        val request = this.intent.let(PendingIntentHandler::retrieveProviderGetCredentialRequest) ?: throw NoCredentialException("No request")
        // Only the first passkey option in the request is used.
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull() ?: throw NoCredentialException()
        val caller = of(this, request.callingAppInfo)
        // Without the "item" extra, or if that item no longer exists, the request ends with
        // NoCredentialException.
        val id = this.intent.getStringExtra("item") ?: throw NoCredentialException()
        val meta = wiring.vault.item(id) ?: throw NoCredentialException()
        // The assertion options supply the rpId and allowed credential ids; an empty id list lets
        // any stored passkey with the same rpId match below.
        val options = Passkeys.assertion(option.requestJson, caller.origin)
        // Secrets are opened on the IO dispatcher; a null result returns false so onCreate
        // cancels. The prompt names the username, or the title when the username is blank.
        val secrets = withContext(Dispatchers.IO) { wiring.vault.openOrUnlock(id, "Sign in as ${meta.username.ifBlank { meta.title }}") } ?: return false
        // Allowed ids are compared in base64 form; an id that doesn't decode is compared as stored.
        val passkey = secrets.passkeys.firstOrNull { it.rpId == options.rpId && (options.ids.isEmpty() || runCatching { Passkeys.base64.encode(Passkeys.base64.decode(it.credentialId)) }.getOrDefault(it.credentialId) in options.ids) } ?: throw NoCredentialException()
        // An app caller with no web origin gets an origin built from its signing key hash, left
        // empty when the hash is null.
        val origin = caller.origin ?: "android:apk-key-hash:${caller.keyHash.orEmpty()}"
        val clientDataHash = option.clientDataHash
        // The challenge is copied unchanged into the client data returned to the caller.
        val challenge = Passkeys.str("challenge", Passkeys.parse(option.requestJson)) ?: throw GetCredentialUnknownException("No challenge")
        // Authenticator data: rpId hash, flags (user present and verified), counter.
        val authenticatorData = JavaCrypto.sha256(passkey.rpId.encodeToByteArray()) + byteArrayOf(5) + Passkeys.COUNTER
        val clientData = Passkeys.clientData("webauthn.get", challenge, origin)
        val privateKey = Passkeys.base64.decode(passkey.privateKey)
        // When the platform supplies clientDataHash, the locally built clientData is returned but
        // not hashed; otherwise its SHA-256 is used. The signature covers authenticatorData
        // followed by that 32-byte hash.
        val signed = authenticatorData + (clientDataHash ?: JavaCrypto.sha256(clientData))
        // The stored private key is the base64 of the PKCS#8 encoding that createPasskey saved
        // from keyPair.private.encoded.
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKey))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(signed)
            sign()
        }
        // id and rawId both carry the stored base64 credential id, and userHandle is returned as
        // stored.
        val response = buildJsonObject {
            put("id", passkey.credentialId)
            put("rawId", passkey.credentialId)
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            putJsonObject("response") {
                put("clientDataJSON", Passkeys.base64.encode(clientData))
                put("authenticatorData", Passkeys.base64.encode(authenticatorData))
                put("signature", Passkeys.base64.encode(signature))
                put("userHandle", passkey.userHandle)
            }
            put("clientExtensionResults", JsonObject(emptyMap()))
        }.toString()
        // Use is recorded only after signing succeeds.
        wiring.vault.used(id)
        PendingIntentHandler.setGetCredentialResponse(intent, GetCredentialResponse(PublicKeyCredential(response)))
        return true
    }

    internal suspend fun getPassword(intent: Intent): Boolean {
        val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(this.intent) ?: throw NoCredentialException("No request")
        val caller = of(this, request.callingAppInfo)
        val id = this.intent.getStringExtra("item") ?: throw NoCredentialException()
        val meta = wiring.vault.item(id) ?: throw NoCredentialException()
        val secrets = withContext(Dispatchers.IO) { wiring.vault.openOrUnlock(id, "Sign in as ${meta.username.ifBlank { meta.title }}") } ?: return false
        // An item without a password can't answer a password request, even after unlocking.
        val password = secrets.password ?: throw NoCredentialException()
        // The host passed to verify is the caller's origin, or its site for app callers, matching
        // how create stores the host.
        wiring.vault.verify(id, caller.site, caller.origin ?: caller.site)
        wiring.vault.used(id)
        PendingIntentHandler.setGetCredentialResponse(intent, GetCredentialResponse(PasswordCredential(meta.username, password)))
        return true
    }

    /**
     * Returns the registration JSON, or null when the vault is locked and the user doesn't unlock
     * it.
     */
    private suspend fun createPasskey(caller: Caller, request: CreatePublicKeyCredentialRequest): String? {
        // The options parsed here with the caller's raw origin give the title, rpId, user and
        // exclude list; created, parsed again below with the resolved origin, gives the rpId
        // hashed into the authenticator data and stored in the passkey.
        val options = Passkeys.creation(caller.origin, Passkeys.parse(request.requestJson))
        if (!wiring.vault.unlocked() && !wiring.vault.unlock("Create a passkey for ${options.title}")) return null
        // Items are filed under the relying party's registrable domain; the internal host keeps the full id.
        val site = "https://${options.rpId}".toHttpUrlOrNull()?.let { url ->
            if (url.host == "pdf.viewer.example") null else url.topPrivateDomain() ?: url.host
        } ?: options.rpId
        // The duplicate check runs only when the request lists excluded credentials; any stored
        // passkey with the same rpId and user then rejects the request with InvalidStateError.
        if (options.excluded.isNotEmpty() && withContext(Dispatchers.IO) {
                wiring.vault.hasPasskey(options.rpId, options.user)
            }
        ) throw CreatePublicKeyCredentialDomException(InvalidStateError(), "A passkey for this account is already in Fernbook")
        val origin = caller.origin ?: "android:apk-key-hash:${caller.keyHash.orEmpty()}"
        val json = Passkeys.parse(request.requestJson)
        val created = Passkeys.creation(origin, json)
        val user = json["user"] as? JsonObject ?: throw CreateCredentialUnknownException("No user")
        val challenge = Passkeys.str("challenge", json) ?: throw CreateCredentialUnknownException("No challenge")
        // The key pair is P-256, generated with JavaCrypto.rng as its randomness source.
        val keyPair = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"), JavaCrypto.rng)
            generateKeyPair()
        }
        val point = (keyPair.public as ECPublicKey).w
        val privateKey = keyPair.private.encoded
        // The affine coordinates pass through JavaCrypto.unsigned32, and the same x and y feed
        // both the COSE key and the raw public key in the response.
        val x = JavaCrypto.unsigned32(point.affineX)
        val y = JavaCrypto.unsigned32(point.affineY)
        // The credential id is 16 random bytes; its length goes into the authenticator data as two
        // big-endian bytes, so 16 is written as 0x00 0x10.
        val credentialId = JavaCrypto.random(16)
        // COSE key: EC2, ES256, P-256, x, y.
        val coseKey = Passkeys.encode(linkedMapOf<Any, Any>(1 to 2, 3 to -7, -1 to 1, -2 to x, -3 to y))
        // Authenticator data: rpId hash, flags (user present and verified, attested credential), counter, AAGUID, credential id length and id, key.
        val authenticatorData = JavaCrypto.sha256(created.rpId.encodeToByteArray()) + byteArrayOf(69) + Passkeys.COUNTER + Passkeys.AAGUID +
            byteArrayOf((credentialId.size shr 8).toByte(), credentialId.size.toByte()) + credentialId + coseKey
        // The attestation uses format "none" with an empty statement, wrapping the same
        // authenticator data that is also returned on its own.
        val attestationObject = Passkeys.encode(linkedMapOf<Any, Any>("fmt" to "none", "attStmt" to emptyMap<Any, Any>(), "authData" to authenticatorData))
        val clientData = Passkeys.clientData("webauthn.create", challenge, origin)
        // This base64 id is both the response id and the stored credentialId that getPasskey later
        // matches against the allowed ids.
        val id = Passkeys.base64.encode(credentialId)
        val userId = Passkeys.str("id", user) ?: throw CreateCredentialUnknownException("No user id")
        val displayName = Passkeys.str("displayName", user) ?: ""
        // The passkey stores the creation time and starts its last field at 0L.
        val passkey = Passkey(id, created.rpId, userId, created.user, displayName, Passkeys.base64.encode(privateKey), System.currentTimeMillis(), 0L)
        val jsonResponse = buildJsonObject {
            put("id", id)
            put("rawId", id)
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            putJsonObject("response") {
                put("clientDataJSON", Passkeys.base64.encode(clientData))
                put("attestationObject", Passkeys.base64.encode(attestationObject))
                put("authenticatorData", Passkeys.base64.encode(authenticatorData))
                putJsonArray("transports") {
                    add("internal")
                    add("hybrid")
                }
                put("publicKeyAlgorithm", -7)
                // publicKey is Passkeys.SPKI_P256 followed by a one-byte prefix and the raw x and
                // y coordinates.
                put("publicKey", Passkeys.base64.encode(Passkeys.SPKI_P256 + byteArrayOf(4) + x + y))
            }
            putJsonObject("clientExtensionResults") {
                putJsonObject("credProps") {
                    put("rk", true)
                }
            }
        }.toString()
        // siteUrl keeps the full rpId, while site is the registrable domain worked out above; both
        // are stored in the ItemSite.
        val siteUrl = "https://${options.rpId}"
        val save = wiring.vault
        // As with passwords, an existing item for the same site and user receives the passkey
        // through change instead of a second item being inserted.
        val owner = owner(save, site, options.user)
        if (owner != null) {
            val ownerId = owner.id
            save.change(ownerId, Change(passkey = passkey))
            save.verify(ownerId, site, siteUrl)
        }
        else save.insert(save.sealed(Draft(kind = Kind.Login, title = options.title, username = options.user, sites = listOf(ItemSite(site, siteUrl, true)), secrets = Secrets(passkeys = listOf(passkey)))))
        // The registration JSON is returned only after the vault write has completed.
        return jsonResponse
    }
}
