/*
 * The token mode the app runs in, and the one rule that says which model work a mode lets through.
 * Normal lets all of it through; LowToken (Saver mode) pauses background work and keeps what the
 * user starts; NoToken (offline, or the relay can't be reached) lets none through.
 */
package com.alvitec.core.modes

import kotlin.time.Duration.Companion.days

/** How freely model work may spend tokens. */
enum class Mode {
    Normal,
    LowToken,
    NoToken,
}

/** Why no model work can run at the moment. */
enum class NoTokenCause {
    Offline,
    Unreachable,
}

/**
 * Whether this mode lets [activity] reach the model. [userStarted] is true when the user asked for
 * it directly, such as tapping translate, and false for work the app starts on its own.
 */
fun Mode.allows(activity: Activity, userStarted: Boolean): Boolean =
    when (this) {
        Mode.Normal -> true
        Mode.NoToken -> false
        // Saver mode keeps what the user asks for. Of the background work only the memory pass
        // still runs, at most once a day: a pass that never ran, or ran 25 hours ago, may run.
        Mode.LowToken -> userStarted ||
            (activity is Activity.MemoryPass && activity.sinceLast.let { it == null || it >= 1.days })
    }
