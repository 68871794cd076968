/*
 * Keeps the Inputs flags that decide the voice, turns them into a VoiceState through stateOf, and
 * starts background jobs that follow that state. One job loads or lets go of the model as the
 * voice wakes or rests. One runs the microphone listener while the state is On. One decodes the
 * audio the listener queues on the thoughts and partials channels into Heard events and interim
 * words, and one feeds the media flow into the inputs. Every change of inputs must go through set,
 * so that current and resting always match inputs. Transcription runs under engineLock.
 */
package com.alvitec.core.voice

import android.content.Context
import android.provider.Settings
import com.alvitec.app.ui.kit.VoiceGlow
import com.alvitec.app.voice.AudioCapture
import com.alvitec.app.voice.ParakeetEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.TimeSource

/** Voice input: derives from its inputs whether the ear listens, and turns what it hears into words. */
class Voice(
    internal val capture: AudioCapture,
    internal val engine: ParakeetEngine,
    internal val engineLock: Mutex,
    internal val scope: CoroutineScope,
    internal val segmentation: Segmentation,
    /** How long nobody may speak before the ear rests. */
    internal val silence: Duration,
    /** How long the model stays loaded after the voice comes to rest. */
    internal val release: Duration,
    /** How much a thought must grow, in samples, before it is decoded again as a partial. */
    internal val partialSamples: Int,
    internal val failed: (Exception) -> Unit,
    /** Whether another app is playing sound. */
    media: Flow<Boolean>,
) {
    /** What decides the voice state: loaded, muted (by the user), permission, shown, media (another app is playing) and silent (nobody has spoken for a while). */
    data class Inputs(val loaded: Boolean, val muted: Boolean, val permission: Boolean, val shown: Boolean, val media: Boolean, val silent: Boolean)

    /**
     * When true, leaving rest starts a model load; when false, the model loads only through an
     * explicit loadModel call.
     */
    var wanted = false

    /**
     * All flags start false, so the first state is Unavailable: not muted, but not loaded.
     */
    internal var inputs = Inputs(false, false, false, false, false, false)
    internal val current = MutableStateFlow(stateOf(inputs))
    val state: StateFlow<VoiceState> = current.asStateFlow()

    /** Muted or out of sight: the model may be let go. */
    internal val resting = MutableStateFlow(inputs.muted || !inputs.shown)

    /**
     * With no replay or buffer, emit in recognize waits for every current collector, and the value
     * is lost when there is none.
     */
    internal val heardFlow = MutableSharedFlow<Heard>()

    /** Each finished thought, with how long it took to decode. */
    val heard: SharedFlow<Heard> = heardFlow.asSharedFlow()
    /**
     * Holds the latest partial text of the thought in progress, and is null between thoughts.
     */
    internal val wordsFlow = MutableStateFlow<String?>(null)
    val words: StateFlow<String?> = wordsFlow.asStateFlow()
    /**
     * Counts finished thoughts that are queued or being decoded: the listener adds one per
     * successful send, and recognize takes one away when it finishes.
     */
    internal val recognizingFlow = MutableStateFlow(0)
    val recognizing: StateFlow<Int> = recognizingFlow.asStateFlow()
    /**
     * True while segmentation has a thought open.
     */
    internal val hearingFlow = MutableStateFlow(false)
    val hearing: StateFlow<Boolean> = hearingFlow.asStateFlow()
    /**
     * Smoothed by the listener, so it moves gradually rather than jumping between chunks.
     */
    internal val levelFlow = MutableStateFlow(0f)

    /** The loudness of the current thought, 0–1; 0 when nobody speaks. */
    val level: StateFlow<Float> = levelFlow.asStateFlow()

    /**
     * Non-null only while a load runs, which keeps loadModel from launching a second one; unload
     * joins it.
     */
    internal var loading: Job? = null
    /**
     * Unlimited capacity, so the listener's trySend never waits on the decoder, and every finished
     * thought is decoded in order.
     */
    internal val thoughts = Channel<ShortArray>(Channel.UNLIMITED)
    /**
     * Conflated: a newer partial replaces one not yet taken, so the decoder only sees the latest
     * growth of a thought.
     */
    internal val partials = Channel<Pair<Int, ShortArray>>(Channel.CONFLATED)

    /**
     * What the decoder loop selects. Closed ends the loop once either channel is closed.
     */
    internal sealed interface Work {
        class Partial(val number: Int, val pcm: ShortArray) : Work
        class Final(val pcm: ShortArray) : Work
        data object Closed : Work
    }

    /** Bumped when a thought ends or the ear rests, so late partials are dropped. */
    @Volatile internal var thoughtNumber = 0

    /**
     * Only a change in this value matters: the listener compares it with its own snapshot to
     * restart the quiet count.
     */
    @Volatile internal var touches = 0

    /**
     * The jobs run for as long as scope does: model keeping (0), the media collector, listening
     * (1) and decoding (2).
     */
    init {
        scope.launch { VoiceWatch(this@Voice).run(0) }
        scope.launch { media.collect(VoiceEmitter(0, this@Voice)) }
        scope.launch { VoiceWatch(this@Voice).run(1) }
        scope.launch { VoiceWatch(this@Voice).run(2) }
    }

    /**
     * change receives the current Inputs and returns the new ones. Example: set { it.copy(muted =
     * true) } makes the state Muted and resting true, which lets the model go after release.
     */
    fun set(change: (Inputs) -> Inputs) {
        inputs = change(inputs)
        current.value = stateOf(inputs)
        resting.value = inputs.muted || !inputs.shown
    }

    fun permission(granted: Boolean) = set { it.copy(permission = granted) }

    /** Microphone asks from the ask sheet's mic, which the shell turns into the permission request. */
    val micAsks = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Asks the shell for the microphone; false when no shell is there to ask. */
    fun askMic(): Boolean = micAsks.subscriptionCount.value > 0 && micAsks.tryEmit(android.Manifest.permission.RECORD_AUDIO)

    /**
     * Does nothing when the model is already loaded or a load is in flight.
     */
    fun loadModel() {
        if (!inputs.loaded && loading == null) {
            loading = scope.launch { VoiceWatch(this@Voice).run(3) }
        }
    }

    /** A touch means someone is still there: it restarts the quiet count and lifts a silence pause. */
    fun touched() {
        // The listener sees the change on its next chunk.
        touches++
        if (inputs.silent) set { it.copy(silent = false) }
    }

    /** The user's mute: the ear stops listening until [unmute]. */
    fun mute() = set { it.copy(muted = true) }

    /** Lifts the user's mute. */
    fun unmute() = set { it.copy(muted = false) }

    /** Wakes the ear: lifts the mute, loads the model and hands the next words heard to [onHeard]. */
    fun start(onHeard: (String) -> Unit) {
        unmute()
        loadModel()
        scope.launch { onHeard(heard.first().text) }
    }

    /** Whether another app plays sound, fed from the media flow: see [media]. */
    internal fun onChange(playing: Any?) {
        val on = playing as Boolean
        set { it.copy(media = on, silent = if (on) it.silent else false) }
    }

    /**
     * Keeps [glow] lit while the ear is on and follows the live level. With animations turned off
     * in [context]'s system settings the level stays still.
     */
    suspend fun glow(glow: VoiceGlow, context: Context) = coroutineScope {
        launch { state.collect { glow.on = it == VoiceState.On } }
        val still = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        if (!still) level.collect { glow.level.floatValue = it }
    }

    /**
     * Decodes a finished thought and emits its text with its length in seconds at 16 kHz and its
     * decode time. Example: 48,000 samples give 3.0 s. Empty text emits nothing.
     */
    internal suspend fun recognize(pcm: ShortArray) {
        try {
            val start = TimeSource.Monotonic.markNow()
            val text = try {
                engineLock.withLock { engine.transcribe(pcm) }.trim()
            } catch (e: CancellationException) {
                // Cancellation must pass through, rather than being reported as a failure.
                throw e
            } catch (e: Exception) {
                failed(e)
                return
            }
            if (text.isNotEmpty()) heardFlow.emit(Heard(text, pcm.size / 16000.0, start.elapsedNow().inWholeMilliseconds))
        } finally {
            // Runs even when decoding fails or is cancelled, so the count never stays raised; it
            // is clamped at zero.
            recognizingFlow.update { (it - 1).coerceAtLeast(0) }
        }
    }

    internal suspend fun partial(number: Int, pcm: ShortArray) {
        // Skips decoding when the thought has already ended or the ear has rested.
        if (number != thoughtNumber) return
        val text = try {
            engineLock.withLock { engine.transcribe(pcm) }.trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(e)
            return
        }
        // The thought may have ended while this partial decoded.
        if (number == thoughtNumber && text.isNotEmpty()) wordsFlow.value = text
    }

    /**
     * Joining first keeps a load that finishes late from marking the model loaded after it was let
     * go. Clearing loaded first moves the state off On, which stops the listener before the engine
     * is unloaded.
     */
    internal suspend fun unload() {
        loading?.join()
        if (inputs.loaded) {
            set { it.copy(loaded = false) }
            withContext(Dispatchers.IO) { engine.unload() }
        }
    }

    companion object {
        @JvmStatic
        fun stateOf(inputs: Inputs): VoiceState =
            when {
                inputs.muted -> VoiceState.Muted
                !inputs.loaded -> VoiceState.Unavailable
                !inputs.permission -> VoiceState.Paused(PauseReason.Permission)
                !inputs.shown -> VoiceState.Paused(PauseReason.Background)
                inputs.media -> VoiceState.Paused(PauseReason.Media)
                inputs.silent -> VoiceState.Paused(PauseReason.Silence)
                else -> VoiceState.On
            }
    }
}
