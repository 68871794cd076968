/*
 * What a video lookup starts from: the page's address, requests made as that site, the video the
 * tab showed, the media addresses the tab saw, and the result of the source's page script.
 * Sources read it under the names SitePage and VideoLookup too.
 */
package com.alvitec.app.video

/** The page a video is looked up on, and what the tab saw of it. */
class VideoQuery(
    val link: String,
    val http: SiteHttp,
    val shown: ShownVideo?,
    val streams: List<String>,
    val scriptResult: String?,
) {
    /** The page's address, under the names the sources read. */
    val url get() = link
    val pageUrl get() = link

    /** The video the tab showed. */
    val video get() = shown
}

/** The page a video is looked up on, as [InstagramVideos] reads it. */
typealias SitePage = VideoQuery

/** The page a video is looked up on, as [TikTokVideos] reads it. */
typealias VideoLookup = VideoQuery
