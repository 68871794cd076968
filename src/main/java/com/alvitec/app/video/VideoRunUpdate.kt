/*
 * Applies a Found result to a VideoRun: kind 0 copies why from a Failed into failure, and any other kind copies
 * name from Parts.
 */
package com.alvitec.app.video

class VideoRunUpdate(private val kind: Int) : (VideoRun) -> VideoRun {
    /**
     * Must be set before invoke, and its subtype must match kind, or the access or the cast
     * throws.
     */
    lateinit var found: Found
    override fun invoke(run: VideoRun): VideoRun {
        return when (kind) {
            0 -> run.copy(failure = (found as Found.Failed).why)
            else -> run.copy(name = (found as Found.Parts).name)
        }
    }
}
