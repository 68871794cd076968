/*
 * Makes a saved video's file name from what the post shows: the author's handle and the caption,
 * or a fallback such as "TikTok video". For example "@ana", "Sunset at the pier #sea" gives
 * "@ana Sunset at the pier #sea.mp4".
 */
package com.alvitec.app.video

/** A file name for a video, ending in ".mp4", with characters file systems refuse left out. */
fun videoFileName(author: String?, text: String?, fallback: String): String {
    // Line breaks and runs of spaces become one space, and the caption is cut at 80 characters.
    val caption = text.orEmpty().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ")
        .replace(Regex("\\s+"), " ").trim().take(80).trim()
    val stem = listOfNotNull(author?.takeIf { it.isNotBlank() }, caption.takeIf { it.isNotEmpty() })
        .joinToString(" ").ifEmpty { fallback.replace(Regex("[\\\\/:*?\"<>|]+"), " ").trim().ifEmpty { "video" } }
    return "$stem.mp4"
}
