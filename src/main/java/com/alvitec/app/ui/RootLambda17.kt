/*
 * Bundles many unrelated no-argument actions into one class: classId picks the branch, and
 * captured, which must be set before invoke, supplies the single object that branch works on. Each
 * branch casts captured to the type it needs, so a mismatched object throws ClassCastException.
 * Results range from Unit for side-effect actions to built objects such as a notice helper, a mux
 * job, a voice-activity detector, iterators or serial descriptors. Any classId above 16 falls to
 * the last branch, which pings an HTTP/2 connection. The reflection and serialization library bodies
 * R8 merged in as ids 12 and 15 stand in RootLambda17Library.kt, out of the build.
 */
package com.alvitec.app.ui

import android.app.Activity as AndroidActivity
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.alvitec.app.AlviTecApp
import com.alvitec.app.ui.screens.AnswerActions
import com.alvitec.app.vault.provider.AutofillActivity
import com.alvitec.app.video.MuxJob
import com.alvitec.app.video.VideoMuxWorker
import com.alvitec.app.video.VideoNotices
import com.alvitec.core.agents.Tasks
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.allows
import com.alvitec.core.navigation.NavState
import com.alvitec.core.vault.FillChoices
import com.alvitec.app.video.Videos
import io.ktor.http.content.OutgoingContent
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import java.io.IOException

class RootLambda17(val classId: Int) : Function0<Any?> {
    lateinit var captured: Any
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        val u: Unit = Unit
        var r: Any? = captured
        return when(classId) {
            0 -> {
            r as AndroidActivity
                // Only a ComponentActivity has a back dispatcher, so for any other Activity this
                // does nothing.
                if (r is ComponentActivity) r.onBackPressedDispatcher.onBackPressed()
                u}
            1 -> {
            // Builds the navigator from a new NavState: an empty stack, no passwords view and no
            // item back.
            r as NavigatorPorts; rememberNavigatorNavigator(r, NavState(emptyList(), null, false))}
            2 -> {
            r as AnswerActions
                    r.onCopy("Done")
                    u}
            3 -> {
            r as AutofillActivity
        r.done(null, false)
                    u}
            4 -> {
            r = r as Videos
            // The context field must hold the application object, or the cast throws.
            val app = r.context as AlviTecApp
            VideoNotices().also { n ->
                n.context = app
                // Both channels are created before the helper is returned, so later notices posted
                // on "work" and "ready" find a channel. Registering an existing id again does not
                // make a duplicate, and the !! throws if the service is missing.
                n.manager = app.getSystemService(NotificationManager::class.java)!!.also { m ->
                    m.createNotificationChannel(NotificationChannel("work", "Running work", NotificationManager.IMPORTANCE_LOW))
                    m.createNotificationChannel(NotificationChannel("ready", "Ready", NotificationManager.IMPORTANCE_DEFAULT))
                }
            }}
            5 -> {
            r = r as VideoMuxWorker
                    val input = r.inputData
                    // When the boolean flag is set, the run id is removed from gone and the result
                    // of that removal is returned. Otherwise a MuxJob is built from the input
                    // data, or null comes back when there is no video; audio and name must be
                    // present or !! throws, while agent and referer default to empty.
                    if (input.getBoolean("private", false)) r.videos.gone.remove(r.runId)
                    else input.getString("video")?.let { MuxJob(it, input.getString("audio")!!,
                        input.getString("name")!!, input.getString("agent") ?: "", input.getString("referer") ?: "") }}
            6 -> {
            r as android.content.res.AssetManager
                    // Loads the model from the app assets with 512-sample windows at 16000 Hz on
                    // one thread, so each window covers 512 / 16000 = 32 ms of audio.
                    Vad(r, VadModelConfig(sileroVadModelConfig = SileroVadModelConfig(
                        model = "speech/silero_vad.onnx", windowSize = 512),
                        sampleRate = 16000, numThreads = 1))}
            7 -> {
            r as Tasks
                    // Answers whether the current mode allows a task turn.
                    r.mode.value.allows(Activity.TaskTurn, false)}
            8 -> {
            r as FillChoices; r.vault.items()}
            9 -> {
            r as OutgoingContent.ReadChannelContent
                            r.readFrom()}
            10 -> {
            // Gives a fresh iterator over the captured array.
            r as Array<*>; r.iterator()}
            11 -> {
            r as Iterable<*>; r.iterator()}
            13 -> {
            // Returns captured unchanged.
            r}
            14 -> {
            r = r as SealedClassSerializer<*>
            // Builds a sealed polymorphic descriptor under that serial name, with no elements
            // added in the builder.
            buildSerialDescriptor("com.alvitec.core.browser.Step", PolymorphicKind.SEALED) {
            }}
            16 -> {
            // Returns captured as a list, and throws if it is not one.
            r as List<*>}
            else -> {
            r = r as Http2Connection
                    try {
                        // Sends a ping that is not an acknowledgement, with payloads 2 and 0. If
                        // the write fails, the connection is closed with PROTOCOL_ERROR for both
                        // codes and the failure as cause, so the IOException ends the connection
                        // instead of leaving the action.
                        r.writer.ping(false, 2, 0)
                    } catch (t: IOException) {
                        r.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, t)
                    }
                    u}
        }
    }
}
