/*
 * Finds a downloadable TikTok video for a page and names its file. find picks a URL from the page
 * URL, the clip id the page script returned, or the shown video's link. It fetches that page and
 * hands the HTML to item, which reads the rehydration JSON. If no usable answer comes back, it
 * falls back to the shown video's own source. A Failed result from item is returned as is, and
 * does not trigger that fallback.
 */
package com.alvitec.app.video

import com.alvitec.core.browser.VideoPages
import com.alvitec.core.browser.VideoSite
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Pulls the file out of a TikTok page's `__UNIVERSAL_DATA_FOR_REHYDRATION__` blob,
 * keyed by the clip id on the `/video/<id>` path. A missing or unavailable video
 * gets a reason; a page with no blob falls back to the video the page shows.
 */
object TikTokVideos : VideoSource {
    /**
     * Used with matches, so the whole trimmed script result must be 15 to 22 digits.
     */
    private val CLIP_ID = Regex("""\d{15,22}""")

    /**
     * The script starts at the marked video element and climbs to the first element carrying a
     * React fiber key. It then walks up to 40 fiber parents, checking each memoizedProps and its
     * direct values for a string id of 15 to 22 digits. It returns "" when nothing is found.
     */
    override fun getPageScript(): String =
        """(() => {
  // The player makes the <video>; React's fiber is on its nearest element React made.
  let el = document.querySelector("video[data-alvitec-video]"), key
  while (el && !(key = Object.keys(el).find(k => k.startsWith("__reactFiber$")))) el = el.parentElement
  const id = p => p && typeof p === "object" && typeof p.id === "string" && /^\d{15,22}${'$'}/.test(p.id) ? p.id : ""
  for (let f = el && el[key], i = 0; f && i < 40; f = f.return, i++) {
    const p = f.memoizedProps
    const found = id(p) || (p && typeof p === "object" ? Object.values(p).map(id).find(Boolean) : "")
    if (found) return found
  }
  return ""
})()"""

    /**
     * Reads the file out of the TikTok page's `__UNIVERSAL_DATA_FOR_REHYDRATION__`
     * blob, keyed by [fromUrl]'s clip id. Returns [Found.Failed] when the post has
     * no playable video; returns null when there is no blob to read or the blob
     * holds a different clip than [fromUrl] asked for.
     */
    fun item(html: String, fromUrl: String): Found? {
        // The lazy match with DOT_MATCHES_ALL stops at the first closing script tag after the
        // blob.
        val match = Regex(
            """<script id="__UNIVERSAL_DATA_FOR_REHYDRATION__"[^>]*>(.*?)</script>""",
            RegexOption.DOT_MATCHES_ALL,
        ).find(html) ?: return null
        // Malformed JSON throws here; find turns that into null through runCatching.
        val root = Json.parseToJsonElement(match.groupValues[1])
        val scope = obj("__DEFAULT_SCOPE__", root) ?: return null
        val detail = obj("webapp.video-detail", scope)
            ?: obj("webapp.reflow.video.detail", scope)
            ?: return null
        // A missing or non-integer statusCode counts as 0, meaning available.
        val status = detail["statusCode"]?.jsonPrimitive?.intOrNull ?: 0
        if (status != 0) {
            //A non-zero status code means TikTok won't show this post.
            return Found.Failed("This video isn't available")
        }
        val item = obj("itemInfo", detail)?.let { obj("itemStruct", it) } ?: return null
        //Only accept the clip the URL asked for, when it names one.
        val asked = Regex("""/video/(\d+)""").find(fromUrl)?.groupValues?.get(1)
        // For example, ".../@/video/123" yields asked "123", and an item whose id differs gives
        // null. A URL without /video/ accepts any item.
        if (asked != null && text("id", item) != asked) return null
        //A photo post has "imagePost" in place of a video.
        if (item["imagePost"] != null) return Found.Failed("This post has no video")
        val video = obj("video", item) ?: return Found.Failed("This post has no video")

        // Only h264 entries count, and the highest Bitrate wins. With entries at 800000 and
        // 1200000, the 1200000 entry is picked, and a missing Bitrate counts as 0.
        val best = (video["bitrateInfo"] as? JsonArray)
            ?.filterIsInstance<JsonObject>()
            ?.filter { text("CodecType", it)?.startsWith("h264") == true }
            ?.maxByOrNull { it["Bitrate"]?.jsonPrimitive?.longOrNull ?: 0L }
        val url = best?.let { obj("PlayAddr", it) }?.get("UrlList") as? JsonArray
        // The first URL of the chosen entry is preferred, then a non-empty playAddr.
        val playable = url?.firstOrNull()?.jsonPrimitive?.takeIf { it !is JsonNull }?.content
            ?: text("playAddr", video)?.takeIf { it.isNotEmpty() }
            ?: return Found.Failed("This post has no video")

        // The handle becomes "@name" for the file name, or stays null when there is no author.
        val handle = obj("author", item)?.let { text("uniqueId", it) }
        return Found.File(
            url = playable,
            name = videoFileName(handle?.let { "@$it" }, text("desc", item), "TikTok video"),
        )
    }

    private fun obj(key: String, element: JsonElement): JsonObject? =
        (element as? JsonObject)?.get(key) as? JsonObject

    private fun text(key: String, obj: JsonObject): String? =
        obj[key]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content

    override fun find(lookup: VideoLookup): Found? {
        val origin = lookup.shown
        //The page URL wins, then the clip id the page script found, then the shown video's link.
        val fromUrl = lookup.pageUrl.takeIf { VideoPages.of(it) == VideoSite.TikTok }
            ?: lookup.scriptResult?.trim('"')?.takeIf { CLIP_ID.matches(it) }
                ?.let { "https://www.tiktok.com/@/video/$it" }
            ?: origin?.link?.takeIf { VideoPages.of(it) == VideoSite.TikTok }
        // A failed fetch or parse becomes null, and so does a blob for another clip. In those
        // cases an http or https src of the shown video is used instead.
        return fromUrl?.let { runCatching { item(lookup.http.get(it), it) }.getOrNull() }
            ?: origin?.src?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?.let {
                    Found.File(it, videoFileName(null, null, origin.title.removeSuffix(" | TikTok")))
                }
            ?: Found.Failed("Couldn't find the video on this page")
    }
}
