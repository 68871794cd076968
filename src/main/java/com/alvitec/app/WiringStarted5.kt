/*
 * Small stateless extension helpers that test Compose, tab, shield, sharing and Ktor values and
 * turn coroutine channel receive results into Voice.Work items. Each helper stands alone, shares
 * no state and needs no call order.
 */
package com.alvitec.app

import androidx.compose.runtime.Recomposer
import com.alvitec.app.voice.ModelStatus
import com.alvitec.core.browser.TabState
import com.alvitec.core.security.Shield
import com.alvitec.core.voice.Voice
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.SharingCommand

internal fun ModelStatus.isReady(): Boolean = this == ModelStatus.Ready

internal class WiringStarted5 {
    internal fun Recomposer.State.isShutDown(): Boolean = this == Recomposer.State.ShutDown

    /**
     * True only for a live tab at full progress, so a tab at 99 or a tab that is not live gives
     * false.
     */
    fun TabState.isLoaded(): Boolean = live && progress >= 100

    /** The HTTP status of a response. */
    internal fun HttpResponse.responseStatus(): HttpStatusCode = status

    private fun TabState.isNotChecking(): Boolean = shield != Shield.Checking

    /**
     * The channel holds non-null buffers, so null here means the receive failed or the channel
     * closed, which maps to Closed. A received PCM buffer becomes Final.
     */
    fun ChannelResult<ShortArray>.finalWork(): Voice.Work = when (val pcm = getOrNull()) {
        null -> Voice.Work.Closed
        else -> Voice.Work.Final(pcm)
    }

    /**
     * The pair's first element is passed as the first Partial argument and its buffer as the
     * second. A failed or closed receive gives Closed.
     */
    fun ChannelResult<Pair<Int, ShortArray>>.partialWork(): Voice.Work = when (val next = getOrNull()) {
        null -> Voice.Work.Closed
        else -> Voice.Work.Partial(next.first, next.second)
    }

    /** Runs the download hook when the request carries a download progress listener; always yields null. */
    internal fun HttpResponse.checkDownloadListener(): Unit? {
        // Ktor keeps the listener's key private, so it is found by its name; requests without a
        // listener skip the hook.
        if (call.request.attributes.allKeys.any { it.name == "DownloadProgressListenerAttributeKey" }) {
            onDownloadListener()
        }
        return null
    }

    private fun onDownloadListener() {
    }

    private fun SharingCommand.isNotStart(): Boolean = this != SharingCommand.START
}
