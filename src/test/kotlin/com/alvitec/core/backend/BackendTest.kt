/*
 * Runs Backend against a local MockWebServer, with a KeystoreCredentialStore kept in Robolectric
 * shared preferences. A successful sign-in posts the trimmed code to the device endpoint. It then
 * sets Backend.credential and saves it in the store, so a new Backend on the same store starts
 * signed in, and signOut clears both. A 403 naming the code gives Rejected, while a server error,
 * a non-JSON body or a closed server gives Unreachable, and none of these sets a credential.
 */
package com.alvitec.core.backend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.system.KeystoreCredentialStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val server = MockWebServer()
    private lateinit var store: KeystoreCredentialStore

    @Before
    fun start() {
        server.start()
        // The test keystore goes in before the store is made, which is the order this setup keeps.
        TestKeyStore.install()
        store = KeystoreCredentialStore().apply {
            // Mode 0 is Context.MODE_PRIVATE, and the store is handed its preferences after
            // construction.
            prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("backend", 0)
        }
    }

    @After
    fun stop() = server.close()

    /**
     * server.url("/") ends in a slash, which is trimmed so the path Backend requests reads
     * "/api/device" as asserted. Each call makes a new Backend on the same store, and the tests
     * use that to stand for a new start.
     */
    private fun backend() = Backend(store, server.url("/").toString().trimEnd('/'))

    @Test
    fun signInSavesTheCredentialForTheNextStart() = runBlocking {
        server.enqueue(MockResponse.Builder().body("""{"token":"t1","accountId":"a1","plan":"x"}""").build())
        val backend = backend()
        assertEquals(SignIn.Ok, backend.signIn("  INVITE-7 "))
        val sent = server.takeRequest()
        assertEquals("/api/device", sent.url.encodedPath)
        // The padded input "  INVITE-7 " reaches the server trimmed.
        assertEquals("INVITE-7", WireJson.parseToJsonElement(sent.body!!.utf8()).jsonObject.getValue("code").jsonPrimitive.content)
        assertEquals(Credential("t1", "a1"), backend.credential.value)
        // A new start opens what the store sealed.
        assertEquals(Credential("t1", "a1"), backend().credential.value)
        // Signing out forgets it, for this start and the next.
        backend.signOut()
        assertNull(backend.credential.value)
        assertNull(backend().credential.value)
    }

    @Test
    fun aCredentialRestoredIntoTheStoreIsTakenUp() {
        val backend = backend()
        assertNull(backend.credential.value)
        store.save(Credential("t2", "a2"))
        // Saving straight into the store leaves the live credential null until signInRestored
        // reads it.
        backend.signInRestored()
        assertEquals(Credential("t2", "a2"), backend.credential.value)
    }

    @Test
    fun refusedCodeIsRejectedAndOtherFailuresUnreachable() = runBlocking {
        val backend = backend()
        server.enqueue(MockResponse.Builder().code(403).body("""{"error":{"code":"unknown_code","field":"code"}}""").build())
        assertEquals(SignIn.Rejected, backend.signIn("nope"))
        // A 502 and a 200 with a non-JSON body both count as Unreachable, not Rejected.
        server.enqueue(MockResponse.Builder().code(502).build())
        assertEquals(SignIn.Unreachable, backend.signIn("code"))
        server.enqueue(MockResponse.Builder().body("not json").build())
        assertEquals(SignIn.Unreachable, backend.signIn("code"))
        // With the server closed the request cannot connect, which is also Unreachable.
        server.close()
        assertEquals(SignIn.Unreachable, backend.signIn("code"))
        assertNull(backend.credential.value)
    }
}
