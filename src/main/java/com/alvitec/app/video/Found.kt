/*
 * What a video lookup found: one file, separate video and audio parts that must be muxed, or a
 * reason it failed, worded for the person.
 */
package com.alvitec.app.video

/** The result of a [VideoSource] lookup. */
sealed interface Found {
    /** One file that holds both picture and sound. */
    data class File(var url: String = "", var name: String = "") : Found

    /** A video track and an audio track to be joined into one file. */
    data class Parts(var video: String = "", var audio: String = "", var name: String = "") : Found

    /** Why nothing could be saved. */
    data class Failed(var why: String = "") : Found
}
