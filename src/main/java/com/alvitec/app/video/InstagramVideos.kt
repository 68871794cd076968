/*
 * Builds a file name, then returns the first of three outcomes: the page's playing file, a video
 * and audio pair rebuilt from captured stream urls, or a failure message for the user. Captured
 * urls become Stream records grouped by asset id, and only the group with the most bytes is kept,
 * so the chosen video and audio belong to one asset.
 */
package com.alvitec.app.video

import android.util.Base64
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Instagram reels/posts. Takes the file the page shows when it has a plain http(s) source;
 *  otherwise reads the stream parameters (the efg blob) on the observed stream urls, keeps the
 *  asset with the most bytes seen, and takes its largest video encoding plus one audio track,
 *  or explains why nothing can be downloaded. */
object InstagramVideos : VideoSource {

    override fun find(site: SitePage): Found {
        val url = site.url
        val http = site.http
        val shown = site.video
        // Takes the path segment after /p/, /reel/, /reels/ or /tv/, so
        // "instagram.com/reel/AbC-1/" gives "AbC-1"; null when none matches.
        val shortcode = Regex("/(?:p|reels?|tv)/([\\w-]+)").find(url)?.groupValues?.get(1)
        // The description counts as a caption only when the shown video's about text links this
        // shortcode; `x - some.user on Instagram: "hi"` yields user "some.user" and text "hi".
        val caption = shown?.takeIf { shortcode != null && it.about.contains("/$shortcode") }
            ?.description?.let { Regex("- ([\\w.]+) on [^:\"]+: \"?(.*?)\"?$", RegexOption.DOT_MATCHES_ALL).find(it) }
        val name = caption?.let { videoFileName("@${it.groupValues[1]}", it.groupValues[2], "Instagram $shortcode") }
            ?: run {
                // site title fallback only when it carries a real reel title; 'Instagram' alone
                // is the site name, not a caption
                val page = shown?.title.orEmpty().replace(Regex("""\s*[•|]\s*Instagram\s*$"""), "").trim()
                // A title of "Cool clip • Instagram" becomes "Cool clip"; an empty remainder falls
                // back to "Instagram AbC-1", or "Instagram video" without a shortcode.
                videoFileName(null, null, page.takeIf { it.isNotEmpty() && it != "Instagram" }
                    ?: "Instagram ${shortcode ?: "video"}")
            }

        // 1. the observed file, when it has a plain http(s) source
        val direct = shown?.src.orEmpty()
        if (direct.startsWith("https://") || direct.startsWith("http://")) {
            return Found.File(direct, name)
        }

        // 2. the observed stream urls, described by the efg parameter blob each one carries
        val streams = buildList {
            // Without a shown video no streams are collected, so the code goes straight to the
            // failure branches.
            if (shown != null) for (line in site.streams) {
                val u = line.toHttpUrlOrNull() ?: continue
                if (!u.encodedPath.endsWith(".mp4")) continue
                if (!u.host.endsWith("cdninstagram.com") && !u.host.endsWith("fbcdn.net")) continue
                val blob = u.queryParameter("efg") ?: continue
                // URL-safe Base64 is tried first and standard Base64 only if that throws; a decode
                // failure, bad JSON or a non-object result drops the url.
                val params = runCatching {
                    val bytes = runCatching { Base64.decode(blob, Base64.URL_SAFE) }
                        .getOrElse { Base64.decode(blob, Base64.DEFAULT) }
                    Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as JsonObject
                }.getOrNull() ?: continue
                val tag = params["vencode_tag"]?.jsonPrimitive?.contentOrNull.orEmpty()
                // a missing end counts the range as a single byte from its start
                val start = u.queryParameter("bytestart")?.toLongOrNull() ?: 0L
                // Byte range parameters are stripped so each url names the whole stream;
                // bytestart=100 and byteend=199 count as 100 bytes.
                add(Stream(
                    url = u.newBuilder()
                        .removeAllQueryParameters("bytestart")
                        .removeAllQueryParameters("byteend")
                        .build().toString(),
                    audio = tag.contains("audio"),
                    asset = params["xpv_asset_id"]?.jsonPrimitive?.contentOrNull,
                    split = tag.contains("dash"),
                    bytes = (u.queryParameter("byteend")?.toLongOrNull() ?: start) - start + 1,
                ))
            }
        }.groupBy { it.asset }.maxByOrNull { (_, group) -> group.sumOf { it.bytes } }?.value.orEmpty()

        // Duplicates are removed by url, and the largest file is chosen by what size reports, a
        // null counting as 0.
        val video = streams.filter { !it.audio }.distinctBy { it.url }
            .maxByOrNull { SiteHttp.size(it.url, http.userAgent, http.referer) ?: 0 }
        val audio = streams.filter { it.audio }.distinctBy { it.url }
        // A dash-tagged video with no audio track is not returned, because it would have no sound.
        if (video != null && (audio.isNotEmpty() || !video.split)) {
            // When several audio urls survive, the last one collected is used.
            return if (audio.isEmpty()) Found.File(video.url, name)
                   else Found.Parts(video.url, audio.last().url, name)
        }
        return when {
            video != null -> Found.Failed("Let the video play a moment, then download it")
            // Reached only with no shown video on a non-reel url; a sessionid cookie for
            // instagram.com separates signed-in users from signed-out ones.
            shown == null && !REEL.containsMatchIn(url) -> Found.Failed(
                if (http.cookies.getCookie("https://www.instagram.com/")?.contains("sessionid=") == true)
                    "This post has no video"
                else "Instagram needs you signed in to download this")
            else -> Found.Failed("Play the video, then download it")
        }
    }

    private class Stream(val url: String, val audio: Boolean, val asset: String?, val split: Boolean, val bytes: Long)

    /**
     * Matches reel urls with or without a username segment before /reel/ or /reels/.
     */
    val REEL = Regex("instagram\\.com/(?:[\\w.]+/)?reels?/[\\w-]+")
}
