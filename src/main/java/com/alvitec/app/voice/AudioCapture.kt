/*
 * The microphone for Voice: start() opens a 16 kHz mono AudioRecord through ParakeetEngine's
 * capture and keeps it in recognizer, where the listener reads it and clears it when the ear rests.
 */
package com.alvitec.app.voice

import android.content.Context

/** The 16 kHz microphone capture that Voice's listener reads. */
class AudioCapture(private val context: Context) {

    /** The running AudioRecord, or null while the microphone is stopped. */
    @Volatile var recognizer: Any? = null

    /** Opens and starts the capture; throws MicDenied without the microphone permission. */
    fun start() {
        val engine = ParakeetEngine(context)
        engine.start()
        recognizer = engine.recognizer
    }
}
