/*
 * The library bodies that R8 merged into SpendRefreshingLambdas: a material3 slider's gesture end
 * and ktor's refusal of an upload progress listener. They reach the libraries' private members, so
 * they compile only inside those libraries; this file stays out of the build, as the compiled
 * twins do.
 */
package com.alvitec.core.modes

import androidx.compose.material3.SliderState
import io.ktor.client.plugins.UploadProgressListenerAttributeKey
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.refreshingSliderEnd(value: Float, spend: SliderState) {
    spend.gestureEndAction.invoke()
}

suspend fun HttpRequestBuilder.refreshingUpload(content: OutgoingContent): OutgoingContent? {
    val listener = attributes.getOrNull(UploadProgressListenerAttributeKey)
    // Throws when an upload progress listener is attached to the request; otherwise returns null.
    if (listener != null) throw IllegalStateException()
    return null
}
