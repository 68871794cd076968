/*
 * Why the voice is paused, in the order Voice.stateOf checks them.
 */
package com.alvitec.core.voice

/** Why the mic is paused: no permission, app out of sight, another app playing, or nobody speaking. */
enum class PauseReason { Permission, Background, Media, Silence }
