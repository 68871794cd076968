/*
 * Holds one video save as an immutable value that stays running until it gains a saved file or a
 * failure message, or is stopped.
 */
package com.alvitec.app.video

import android.net.Uri

/**
 * One video save: either still [running] or settled into a [saved] file,
 * a [failure], or [stopped].
 */
data class VideoRun(
    val id: String,
    val tab: String,
    val private: Boolean,
    val name: String? = null,
    val done: Float? = null,
    val saved: Saved? = null,
    /** Shown once this save settles without a file. */
    val failure: String? = null,
    val stopped: Boolean = false,
    val joined: Boolean = false,
) {
    /**
     * Any one of the three settled markers ends the run.
     */
    val running: Boolean get() = saved == null && failure == null && !stopped

    /** A finished file. */
    data class Saved(@JvmField val name: String, @JvmField val uri: Uri, @JvmField val type: String)
}
