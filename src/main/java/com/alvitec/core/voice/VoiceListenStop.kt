/*
 * Applies why listening ended: kind 0 sets silent, and any other kind clears permission.
 */
package com.alvitec.core.voice

/** Why the ear stopped: 0 after enough quiet, otherwise the microphone was denied. */
class VoiceListenStop(private val voice: Voice) {
    suspend fun run(kind: Int) = if (kind == 0) {
        voice.set { it.copy(silent = true) }
    } else {
        voice.set { it.copy(permission = false) }
    }
}
