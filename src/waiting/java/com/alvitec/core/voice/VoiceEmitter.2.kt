/*
 * Kinds 1 to 3 of VoiceEmitter: Compose's stylus handwriting start, material3's predictive-back
 * progress and the motion duration scale, which R8 merged into the collector; nothing in the app
 * creates these kinds, and the members they use are private to the libraries. They stay out of the
 * build.
 */
package com.alvitec.core.voice

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.text.input.internal.InputMethodManagerImpl
import androidx.compose.material3.internal.PredictiveBackEasing
import androidx.compose.ui.platform.MotionDurationScaleImpl

/** VoiceEmitter's library kinds, by the same kind numbers. */
internal object VoiceEmitterLibrary {
    suspend fun emit(kind: Int, target: Any, value: Any?) { when (kind) {
        1 -> {
            // Ignores the value and uses only the target.
            (target as InputMethodManagerImpl).startStylusHandwriting()
        }
        // The gesture progress is eased, then snapped without animation.
        2 -> (target as Animatable<Float, *>).snapTo(PredictiveBackEasing.transform((value as BackEventCompat).progress))
        3 -> (target as MotionDurationScaleImpl)._scaleFactor = (value as Number).toFloat()
    } }
}
