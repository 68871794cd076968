/*
 * Signs a device in by posting the entered code with device details, then saves the issued
 * credential and publishes it through a state flow. Every later exchange reads that flow for its
 * bearer token. A credential already in the store seeds the flow at construction, so no new
 * sign-in is needed.
 */
package com.alvitec.core.backend

import android.os.Build
import com.alvitec.app.system.KeystoreCredentialStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Unknown response fields are skipped instead of failing decoding.
 */
@JvmField
val WireJson = Json { ignoreUnknownKeys = true }

// One place carries the host, so every call agrees on it. It is the default base; the app start
// may hand Backend another, for example a stand-in server on this machine.
const val BASE = "https://backend.example"

class Backend(val store: KeystoreCredentialStore, private val base: String = BASE) {
  val http = HttpClient(OkHttp)

  /**
   * Seeded once from the store; only signIn changes it afterwards.
   */
  val current = MutableStateFlow(store.load())
  val credential = current.asStateFlow()

  /**
   * Takes up a credential that reached the store without signIn, such as one a backup restored,
   * while none is published; a published one stays as it is.
   */
  fun signInRestored() {
    if (current.value == null) store.load()?.let { current.value = it }
  }

  /** Signs this phone out: the stored credential is forgotten and none is published. */
  fun signOut() {
    store.prefs.edit().remove("sealed").apply()
    current.value = null
  }

  /**
   * Trims the entered code; 2xx decodes and saves the credential, 4xx gives Rejected, and any
   * other status or thrown exception gives Unreachable.
   */
  suspend fun signIn(entered: String): SignIn =
    try {
      val body =
        WireJson.encodeToString(
          DeviceRequest.serializer(),
          DeviceRequest(
            entered.trim(),
            device = Device(Build.MODEL, Build.VERSION.RELEASE, "0.1.38"),
          ),
        )
      val response = http.post("$base/api/device") { contentType(ContentType.Application.Json); setBody(body) }
      when {
        response.status.isSuccess() -> {
          val issued = WireJson.decodeFromString(Credential.serializer(), response.bodyAsText())
          // If saving throws, the flow keeps its old value and the result is Unreachable.
          store.save(issued)
          current.value = issued
          SignIn.Ok
        }
        response.status.value in 400..499 -> SignIn.Rejected
        else -> SignIn.Unreachable
      }
    } catch (e: CancellationException) {
      throw e // never swallow cancellation
    } catch (e: Exception) {
      SignIn.Unreachable
    }

  /** Sends one request with the current credential's bearer token and hands the response to [handle]. */
  suspend fun <T> exchange(
    method: HttpMethod,
    path: String,
    body: String? = null,
    timeout: Duration? = null,
    headers: Map<String, String?> = emptyMap(),
    handle: suspend (HttpResponse) -> T,
  ): T {
    // Read once, before the request is built; a null credential sends no Authorization header.
    val token = credential.value?.token
    // execute passes the response to handle inside its scope, so the body must be read there.
    return http.prepareRequest {
      url(base + path)
      this.method = method
      if (token != null) {
        header("Authorization", "Bearer $token")
      }
      // A null value leaves that header out.
      for ((name, value) in headers) {
        if (value != null) {
          header(name, value)
        }
      }
      if (body != null) {
        contentType(ContentType.Application.Json)
        setBody(body)
      }
      if (timeout != null) {
        // Applies to this call only; for example, 5 seconds becomes 5000 ms.
        this.timeout { requestTimeoutMillis = timeout.inWholeMilliseconds }
      }
    }.execute { response -> handle(response) }
  }
}
