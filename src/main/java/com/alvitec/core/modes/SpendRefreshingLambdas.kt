/*
 * Small suspend extension handlers that each react to one event with a single side effect: ending
 * a slider gesture, emitting on the asks flow of a Spend, setting a loading flag, or rejecting
 * requests that carry an upload progress listener (the slider's and the upload's, library bodies
 * R8 merged in here, stand in SpendRefreshingLambdas.2.kt).
 */
package com.alvitec.core.modes

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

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
