/*
 * Runs one of a Voice's long-lived loops, chosen by kind. Kind 0 follows resting to load or let go
 * of the model. Kind 1 runs the listener while the state is On. Kind 2 drains the thoughts and
 * partials channels into recognize and partial. Any other kind loads the model once. Voice's init
 * starts kinds 0, 1 and 2, and loadModel starts the loader; all of them read and write the Voice's
 * own fields.
 */
package com.alvitec.core.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.select

/** The voice's long-running jobs, picked by kind: model keeping, listening, decoding and loading. */
class VoiceWatch(private val voice: Voice) {
    suspend fun run(kind: Int) {
        when (kind) {
            0 -> voice.run {
                // collectLatest cancels a pending delay when resting turns false again. Example:
                // if release is 60 s and the user returns after 20 s, unload never runs.
                resting.collectLatest { pausing ->
                    if (!pausing) {
                        if (wanted) loadModel()
                    } else if (inputs.loaded || loading != null) {
                        // At rest the model is let go after a while; waking first cancels this.
                        delay(release)
                        unload()
                    }
                }
            }
            1 -> voice.run {
                // Mapping to On-ness with distinctUntilChanged means a change from one pause
                // reason to another does not restart the listener. collectLatest cancels the
                // listener when the state leaves On.
                state
                    .map { it is VoiceState.On }
                    .distinctUntilChanged()
                    .collectLatest { listening ->
                        if (listening) withContext(Dispatchers.IO) { VoiceListen(voice).run(this) }
                    }
            }
            2 -> voice.run {
                while (true) {
                    // Takes whichever channel has an item first. A closed channel yields Closed
                    // instead of an item.
                    val item = select<Voice.Work> {
                        thoughts.onReceiveCatching { result -> result.getOrNull()?.let { Voice.Work.Final(it) } ?: Voice.Work.Closed }
                        partials.onReceiveCatching { result -> result.getOrNull()?.let { (number, pcm) -> Voice.Work.Partial(number, pcm) } ?: Voice.Work.Closed }
                    }
                    when (item) {
                        is Voice.Work.Final -> recognize(item.pcm)
                        is Voice.Work.Partial -> partial(item.number, item.pcm)
                        // The only way out of the decoder loop.
                        Voice.Work.Closed -> break
                    }
                }
            }
            else -> voice.run {
                // Loading the model is slow: off the main thread. A model folder with a part
                // missing fails the load.
                val ready = withContext(Dispatchers.IO) { runCatching { engine.load() }.isSuccess }
                // Cleared whether or not the load succeeded. After a failed load, loaded stays
                // false and a later loadModel can try again.
                loading = null
                if (ready) set { it.copy(loaded = true) }
            }
        }
    }
}
