package com.alvitec.app.video

/** A download to merge: the video and audio stream urls, the output file name, and the user agent
 *  and referer to fetch the streams with. */
data class MuxJob(val video: String, val audio: String, val name: String,
    val agent: String, val referer: String)
