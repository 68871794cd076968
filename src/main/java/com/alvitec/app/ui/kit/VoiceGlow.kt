package com.alvitec.app.ui.kit

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Snapshot state for the voice glow: whether it is [on] and the live voice [level].
 */
@Stable
class VoiceGlow {
    /** Whether the glow is on. */
    var on by mutableStateOf(false)

    /**
     * The live voice level.
     */
    val level = androidx.compose.runtime.mutableFloatStateOf(0f)}
