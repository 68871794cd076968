/*
 * Runs one relay call: the request is serialized, posted to /api/relay through the backend with
 * any QA mark as headers, and the streamed response goes to readSseBody, which sends events into
 * this producer's channel. Any exception other than cancellation becomes one retryable Failed
 * event.
 */
package com.alvitec.core.relay

import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.WireJson
import io.ktor.http.HttpMethod
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.channels.ProducerScope

class SseRelayCallProducer(
    private val request: RelayRequest,
    private val backend: Backend,
) {
    suspend fun ProducerScope<RelayEvent>.relay() {
        // Encoding sits outside the try, so a serialization failure propagates instead of becoming
        // a Failed event.
        val body = WireJson.encodeToString(RelayRequest.serializer(), request)
        try {
            // A QA mark travels as request headers.
            val requestHeaders =
                request.qa?.let {
                    mapOf("X-PR-QA-Session" to it.session, "X-PR-QA-Call" to it.call)
                } ?: emptyMap()
            backend.exchange(
                HttpMethod.Post,
                "/api/relay",
                body,
                15.minutes,
                requestHeaders,
            ) { response -> readSseBody(response) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled call stops and is not reported as a
            // failure.
            throw e
        } catch (e: Exception) {
            // Only I/O failures outside the file system read as unreachable.
            val link =
                e is IOException &&
                    e !is FileSystemException &&
                    e !is kotlin.io.FileSystemException &&
                    e !is FileNotFoundException
            val wording = if (link) "unreachable" else "error"
            // A socket IOException gives "unreachable: ConnectException". A FileNotFoundException
            // or another exception gives "error: <class name>".
            send(RelayEvent.Failed("$wording: ${e::class.simpleName}", retryable = true))
        }
    }

}
