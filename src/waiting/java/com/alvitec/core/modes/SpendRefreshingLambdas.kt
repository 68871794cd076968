/*
 * Small suspend extension handlers that each react to one event with a single side effect: ending
 * a slider gesture, emitting on the asks flow of a Spend, setting a loading flag, or rejecting
 * requests that carry an upload progress listener.
 */
package com.alvitec.core.modes

import androidx.compose.material3.SliderState
import io.ktor.client.plugins.UploadProgressListenerAttributeKey
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.refreshingSliderEnd(value: Float, spend: SliderState) {
    spend.gestureEndAction.invoke()
}

suspend fun FlowCollector<*>.refreshingFlowError(
    e: Throwable,
    spend: Spend,
) {
    spend.asks.tryEmit(Unit)
}

suspend fun FlowCollector<*>.refreshingLoading(e: Throwable, spend: Ref.BooleanRef) {
    // The throwable is ignored, and only the flag is set.
    spend.element = true
}

suspend fun HttpRequestBuilder.refreshingUpload(content: OutgoingContent): OutgoingContent? {
    val listener = attributes.getOrNull(UploadProgressListenerAttributeKey)
    // Throws when an upload progress listener is attached to the request; otherwise returns null.
    if (listener != null) throw IllegalStateException()
    return null
}
