/*
 * Drives the vault's credential provider side: the AlviTecCredentials service answering a password
 * query from a calling app, and CredentialActivity answering a passkey request. Each test seals
 * logins into the app's vault through Draft and insert, then calls the service or the activity as
 * the platform would, with a SigningInfo whose signer is set on its Robolectric shadow. Answers
 * come back either through an OutcomeReceiver that completes a future, or through the activity's
 * result intent read with PendingIntentHandler. Both tests rely on the @Before step, which
 * installs the test key store unlocked and marks the device secure.
 */
package com.alvitec.app.vault.provider

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.PendingIntentHandler
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.wiring
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Passkey
import com.alvitec.core.vault.Secrets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CredentialsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The vault is open and the phone has a screen lock, as saving a login needs. */
    @Before
    fun unlock() {
        // The key store is replaced and unlocked before the vault seals any item.
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    @Test
    fun theProviderListsTheAskingAppsPasswords() {
        val vault = context.wiring.vault
        // Each login gets one site whose third argument is true, and a null password leaves the
        // item with no password secret.
        fun login(title: String, username: String, site: String, password: String?) = vault.insert(vault.sealed(Draft(
            Kind.Login, title, username, sites = listOf(ItemSite(site, site, true)), secrets = Secrets(password = password),
        )))
        val notes = login("Notes", "ana", "androidapp://com.example.notes", "hunter2")
        // This login is for the same app but has no password, so it must be left out of the offer.
        login("Notes passkey only", "ben", "androidapp://com.example.notes", null)
        // This login holds a password but belongs to another app package, so the caller's package
        // must rule it out.
        login("Mail", "ana", "androidapp://com.example.mail", "other")

        val service = Robolectric.setupService(AlviTecCredentials::class.java)
        // The service answers through a callback, and the future turns that callback into a value
        // get can wait on; an error surfaces as an exception from get.
        val answer = CompletableFuture<BeginGetCredentialResponse>()
        service.onBeginGetCredentialRequest(
            BeginGetCredentialRequest(
                listOf(BeginGetPasswordOption(emptySet(), Bundle(), "password")),
                // Robolectric's SigningInfo answers only the signers set on its shadow.
                CallingAppInfo("com.example.notes", SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(16) { 7 }))) }),
            ),
            CancellationSignal(),
            object : OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException> {
                override fun onResult(result: BeginGetCredentialResponse) { answer.complete(result) }
                override fun onError(error: GetCredentialException) { answer.completeExceptionally(error) }
            },
        )

        // Only the app's own login with a password is offered, and picking it opens that item.
        val entry = answer.get(10, TimeUnit.SECONDS).credentialEntries.single() as PasswordCredentialEntry
        assertEquals("ana", entry.username.toString())
        assertEquals("Notes", entry.displayName.toString())
        // The pending intent's identifier joins a fixed prefix with the item id, which shows that
        // the entry points at the Notes item and not at the other logins.
        assertEquals("com.alvitec.credentials.LOGIN:$notes", shadowOf(entry.pendingIntent).savedIntent.identifier)
    }

    @Test
    fun aPasskeyRequestWithoutAChallengeIsAnsweredWithAnError() {
        val vault = context.wiring.vault
        // The passkey's relying party is example.com, the same as the item's site and the rpId in
        // the request below.
        val passkey = Passkey("AAAA", "example.com", "dXNlcg", "ana", privateKey = "AAAA")
        val id = vault.insert(vault.sealed(Draft(
            Kind.Login, "Example", "ana", sites = listOf(ItemSite("example.com", "https://example.com", true)), secrets = Secrets(passkeys = listOf(passkey)),
        )))

        // The request reaches the activity as the platform sends it, with a passkey option whose
        // JSON names the relying party but carries no challenge.
        val option = GetPublicKeyCredentialOption("""{"rpId":"example.com"}""")
        // Any fixed signer works here: sixteen bytes of 7 simply give the shadow a signature to
        // report.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(16) { 7 }))) }
        // The framework request wraps a CredentialOption built from the Jetpack option's type,
        // request data and candidate query data, so the activity receives it in the form the
        // platform would deliver.
        val request = android.service.credentials.GetCredentialRequest(
            android.service.credentials.CallingAppInfo("com.example.notes", signing),
            listOf(android.credentials.CredentialOption.Builder(option.type, option.requestData, option.candidateQueryData).build()),
        )
        // The item id travels under "item", and the request under the platform's extra key for a
        // get-credential request.
        val intent = Intent(context, CredentialActivity::class.java)
            .putExtra("item", id)
            .putExtra("android.service.credentials.extra.GET_CREDENTIAL_REQUEST", request)
        val activity = Robolectric.buildActivity(CredentialActivity::class.java, intent).setup().get()
        // The secrets are opened off the main thread, so the looper is run until the activity ends.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(50)
        }

        // The caller gets an error back rather than the app crashing with no result.
        assertTrue(activity.isFinishing)
        // RESULT_OK is expected even though the request failed, because the error travels inside
        // the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(PendingIntentHandler.retrieveGetCredentialException(shadowOf(activity).resultIntent) is GetCredentialUnknownException)
    }
}
