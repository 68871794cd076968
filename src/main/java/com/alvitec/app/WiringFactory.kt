package com.alvitec.app

import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.browser.WebViewEngine
import com.alvitec.app.voice.AudioCapture
import com.alvitec.app.voice.ParakeetEngine
import com.alvitec.app.voice.SpeechDetector
import com.alvitec.core.browser.AppChoices
import com.alvitec.core.voice.Voice
import com.alvitec.core.voice.Segmentation
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.sync.Mutex

/** Builds one of the components of [Wiring], chosen by [classId]. */
class WiringFactory(
    private val app: AlviTecApp,
    private val wiring: Wiring,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> buildWebView()
        1 -> buildSpeechModel()
        2 -> buildPhoneApps()
        else -> buildVoice()
    }

    private fun buildPhoneApps(): PhoneApps {
        // App choices are read from the "app_choices" setting when the store is created.
        return PhoneApps(app, AppChoices(wiring.settings))
    }

    private fun buildVoice(): Voice {
        // The muted switch only sets the starting input state of the voice pipeline. The ear
        // rests after two minutes with nobody speaking, and the model goes a minute after that; a
        // thought is decoded again as a partial every half second of speech (8000 samples at
        // 16 kHz).
        return Voice(
            AudioCapture(app.applicationContext),
            ParakeetEngine(wiring.speechModel.dir),
            Mutex(),
            wiring.scope,
            Segmentation(SpeechDetector(app.assets)),
            2.minutes,
            1.minutes,
            8_000,
            { e -> wiring.feedback.crash(wiring.place, e) },
            wiring.browser.mediaPlaying,
        ).also { voice ->
            val muted = wiring.voicePrefs.getBoolean("muted", false)
            voice.set { it.copy(muted = muted) }
        }
    }

    private fun buildSpeechModel(): com.alvitec.app.voice.SpeechModel {
        return com.alvitec.app.voice.SpeechModel(app, wiring.scope)
    }

    private fun buildWebView(): WebViewEngine {
        return WebViewEngine(app, wiring.prompts).also {
            it.icons = wiring.siteIcons
            it.apps = wiring.apps
            // Replaces the engine's default login check with the one from Wiring.
            it.holdsLogin = wiring::holdsLogin
        }
    }
}
