/*
 * A second shape of the voice watchers: the voice state and heard words routed to a keyboard
 * field by names that stand nowhere in the app (screens, Surface, VoiceTarget, portal, hub,
 * filling). The built watchers are WiringCollector kinds 9 and 10, which Wiring.startSpeech runs:
 * the mute switch is stored, and heard words go to an open voice search, a process on screen, a
 * direct command or the ask sheet. This file stays out of the build.
 */
package com.alvitec.app

import com.alvitec.core.voice.VoiceState

// tell the keyboard what to show.
internal suspend fun Wiring.watchVoiceState() {
    voice.state.collect { state ->
        val kbScreen = screens.active == Surface.PAGE || (screens.active == Surface.PORTAL && screens.portalKeyboard)
        val kind = activeVoiceField()
        // Any one of these three conditions sends control to mainIdle; otherwise this emission
        // does nothing.
        if (state == VoiceState.INACTIVE || kbScreen.not() || kind == null) {
            mainIdle()
        }
    }
}

// show what was heard.
internal suspend fun Wiring.watchHeard() {
    voice.heard.collect { text ->
        val kbScreen = screens.active == Surface.PAGE || (screens.active == Surface.PORTAL && screens.portalKeyboard)
        val kind = activeVoiceField()
        if (text == null || kbScreen.not() || kind == null) {
            mainIdle()
            // This skips only the current emission, and collection goes on with the next text.
            return@collect
        }
        // The heard text replaces the target's whole value; NOTE_PATTERN goes through
        // setNotePattern rather than plain assignment.
        when (kind) {
            VoiceTarget.SEARCH -> search.query = text
            VoiceTarget.NOTE -> writingDraft.value = text
            VoiceTarget.COMPOSER -> portal.replyText = text
            VoiceTarget.PROFILE -> portal.profileText = text
            VoiceTarget.NOTE_PATTERN -> filling.setNotePattern(text)
            VoiceTarget.PORTAL_TITLE -> hub.portalTitleText = text
        }
    }
}

