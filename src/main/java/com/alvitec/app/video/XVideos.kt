/*
 * Turns an X post link into a direct MP4 address and a file name. It takes the post id from the
 * link or the shown page, fetches the tweet-result JSON with a token computed from that id, and
 * rejects tombstoned posts. It then picks a clip, falling back to a quoted post's video. Every
 * failure returns a user-facing reason instead of throwing.
 */
package com.alvitec.app.video

import com.alvitec.core.browser.VideoPages
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull


/** X. Reads a post's video out of the syndication tweet-result answer. */
object XVideos : VideoSource {
    /** Where a post's details are read; a test or run points it at this machine. */
    var syndication = "https://cdn.syndication.twimg.com"

    override fun find(req: VideoQuery): Found {
        // The request's own link wins; the shown page's link is tried only when the request link
        // carries no post id.
        val status = VideoPages.statusId(req.link)
            ?: req.shown?.let { VideoPages.statusId(it.link) }
            ?: return Found.Failed().apply { why = "Couldn't find the video on this page" }
        val raw = try {
            req.http.get("$syndication/tweet-result?id=$status&token=${token(status)}&lang=en")
        } catch (e: FetchFailed) {
            return Found.Failed().apply {
                // A 404 means the post itself is gone, while any other fetch error is treated as
                // temporary.
                why = if (e.code == 404) "This post isn't available" else "X didn't answer; try again later"
            }
        }
        val tweet = Json.parseToJsonElement(raw) as? JsonObject
            ?: return Found.Failed().apply { why = "Couldn't find the video on this page" }
        // A tombstone answer still parses as an object, so it needs its own check before any media
        // is read.
        if (tweet.text("__typename") == "TweetTombstone") {
            return Found.Failed().apply { why = "X doesn't let this post's video be saved" }
        }
        // A link to a specific clip of the post picks that clip (1-based).
        val wanted = Regex("""/status/\d+/(?:video|photo)/(\d)""").find(req.link)?.groupValues?.get(1)?.toInt()
        // The quoted post is searched only for its first video clip; the wanted number applies to
        // the outer post alone.
        val video = tweet.video(wanted) ?: tweet.quotedVideo()
        ?: return Found.Failed().apply { why = "This post has no video" }
        return Found.File().apply {
            url = video
            name = videoFileName(tweet.author(), tweet.text("text"), "X video")
        }
    }

    /** The video of the quoted post, if any. */
    private fun JsonObject.quotedVideo(): String? = (this["quoted_tweet"] as? JsonObject)?.video(null)

    /** The highest-bitrate MP4 of the wanted clip, or of the first video clip. */
    private fun JsonObject.video(wanted: Int?): String? {
        val media = (this["mediaDetails"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // A wanted clip that is out of range or isn't a video falls back to the first video clip,
        // not to a failure.
        return (wanted?.let { media.getOrNull(it - 1)?.takeIf(::isVideo) } ?: media.firstOrNull { isVideo(it) })
            ?.let { (it["video_info"] as? JsonObject)?.get("variants") as? JsonArray }.orEmpty()
            .mapNotNull { it as? JsonObject }
            .filter { it.text("content_type") == "video/mp4" }
            .maxByOrNull { it.bitrate() }?.text("url")
    }

    /**
     * Animated GIFs count as video because they also carry MP4 variants.
     */
    private fun isVideo(o: JsonObject) = o.text("type") == "video" || o.text("type") == "animated_gif"

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * A variant with no bitrate ranks as 0, so any variant with a bitrate beats it.
     */
    private fun JsonObject.bitrate() = this["bitrate"]?.jsonPrimitive?.longOrNull ?: 0L

    private fun JsonObject.author() = (this["user"] as? JsonObject)?.text("screen_name")?.let { "@$it" }

    /** Base-36 of the post id spun by PI, with zeros and the dot removed. */
    fun token(id: String): String {
        // For id "1000000000000000", n is about 3.14159, so whole is 3 and frac is about 0.14159.
        val n = id.toDouble() / 1e15 * Math.PI
        val whole = n.toLong()
        val sb = StringBuilder(whole.toString(36)).append('.')
        var frac = n - whole
        // Each round shifts one base-36 digit out of the fraction. Continuing the example, 0.14159
        // times 36 is about 5.097, giving "5", and the next round gives "3", so the string starts
        // "3.53".
        repeat(11) {
            frac *= 36
            sb.append(frac.toInt().toString(36))
            frac -= frac.toInt()
        }
        // If every character was a zero or the dot, the result would be empty, so "0" is sent
        // instead.
        return sb.toString().replace(Regex("(0+|\\.)"), "").ifEmpty { "0" }
    }
}
