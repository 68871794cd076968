/*
 * Checks how three site readers turn a page into a download. TikTokVideos reads the clip from a
 * JSON blob in the page, InstagramVideos takes either the file the tab shows or a matching pair of
 * stream parts, and XVideos asks a syndication endpoint for the post's details. Each reader gets a
 * VideoQuery built from the page link, a SiteHttp carrying the WebView cookie store, an optional
 * ShownVideo and the stream URLs the tab saw. Results are Found.File, Found.Parts or Found.Failed,
 * and file names join "@" and the author with the caption, followed by ".mp4".
 */
package com.alvitec.app.video

import android.webkit.CookieManager
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSourcesTest {
    /**
     * The streams default to none, and the trailing null is passed to VideoQuery as it is.
     */
    private fun query(link: String, shown: ShownVideo?, streams: List<String> = emptyList()) =
        VideoQuery(link, SiteHttp(link, "agent", CookieManager.getInstance()), shown, streams, null)

    /**
     * link is always left empty here, while about names the page the shown video belongs to, as
     * the Instagram caption case sets it to the reel URL.
     */
    private fun shown(src: String, title: String, description: String = "", about: String = "") =
        ShownVideo().apply { this.src = src; link = ""; this.title = title; this.description = description; this.about = about }

    @Test
    fun tiktokReadsTheClipFromThePageBlob() {
        // The expected pick is the h264_hd entry at 1,200,000: it passes over the higher h265
        // entry at 2,000,000, the lower h264 one and the plain playAddr.
        val blob = """{"__DEFAULT_SCOPE__":{"webapp.video-detail":{"statusCode":0,"itemInfo":{"itemStruct":{
            "id":"7301","desc":"Sunset\nat the pier","author":{"uniqueId":"ana"},
            "video":{"playAddr":"https://v.tiktok.com/low.mp4","bitrateInfo":[
              {"CodecType":"h264","Bitrate":800000,"PlayAddr":{"UrlList":["https://v.tiktok.com/800.mp4"]}},
              {"CodecType":"h265","Bitrate":2000000,"PlayAddr":{"UrlList":["https://v.tiktok.com/h265.mp4"]}},
              {"CodecType":"h264_hd","Bitrate":1200000,"PlayAddr":{"UrlList":["https://v.tiktok.com/1200.mp4"]}}]}}}}}}"""
        val html = """<html><script id="__UNIVERSAL_DATA_FOR_REHYDRATION__" type="application/json">$blob</script></html>"""
        // The name is "@ana", a space, and the desc with its newline turned into a space.
        assertEquals(Found.File("https://v.tiktok.com/1200.mp4", "@ana Sunset at the pier.mp4"),
            TikTokVideos.item(html, "https://www.tiktok.com/@ana/video/7301"))
        // A blob for another clip is not this video, and an unavailable post says so.
        assertEquals(null, TikTokVideos.item(html, "https://www.tiktok.com/@ana/video/9999"))
        // A non-zero statusCode such as 10204 gives a failure with a message rather than null.
        assertEquals(Found.Failed("This video isn't available"),
            TikTokVideos.item(html.replace("\"statusCode\":0", "\"statusCode\":10204"), "https://www.tiktok.com/@ana/video/7301"))
        // Without a page to read, the video the tab showed is saved under the page's title.
        assertEquals(Found.File("https://v.tiktok.com/shown.mp4", "Cat clip.mp4"),
            TikTokVideos.find(query("https://example.com/", shown("https://v.tiktok.com/shown.mp4", "Cat clip | TikTok"))))
    }

    @Test
    fun instagramTakesTheShownFileOrTheStreamParts() {
        val reel = "https://www.instagram.com/reel/AbC-1/"
        // The description carries the author and the quoted caption after "on Instagram:", and
        // about matches the reel link, so the shown file counts as this reel's.
        val caption = shown("https://cdn.example/r.mp4", "x", "12 likes - some.user on Instagram: \"hi there\"", "https://www.instagram.com/reel/AbC-1/")
        assertEquals(Found.File("https://cdn.example/r.mp4", "@some.user hi there.mp4"), InstagramVideos.find(query(reel, caption)))

        val video = "eyJ2ZW5jb2RlX3RhZyI6ICJkYXNoX3ZwOV92aWRlbyIsICJ4cHZfYXNzZXRfaWQiOiA3fQ%3D%3D"
        val audio = "eyJ2ZW5jb2RlX3RhZyI6ICJkYXNoX2F1ZGlvIiwgInhwdl9hc3NldF9pZCI6IDd9"
        // The first and third URLs share one efg value and the second has another; the third is on
        // a host other than scontent.cdninstagram.com and does not appear in the expected answer.
        val streams = listOf(
            "https://scontent.cdninstagram.com/v/a.mp4?efg=$video&bytestart=0&byteend=999",
            "https://scontent.cdninstagram.com/v/b.mp4?efg=$audio&bytestart=0&byteend=99",
            "https://elsewhere.example/c.mp4?efg=$video",
        )
        val blobShown = shown("blob:https://www.instagram.com/1", "Cool clip • Instagram")
        // The expected URLs drop the bytestart and byteend parameters, and the title "Cool clip •
        // Instagram" becomes "Cool clip.mp4".
        assertEquals(Found.Parts("https://scontent.cdninstagram.com/v/a.mp4?efg=$video",
            "https://scontent.cdninstagram.com/v/b.mp4?efg=$audio", "Cool clip.mp4"),
            InstagramVideos.find(query(reel, blobShown, streams)))
        // A split video with no audio yet can't be saved; nothing shown on a reel asks for play.
        assertEquals(Found.Failed("Let the video play a moment, then download it"),
            InstagramVideos.find(query(reel, blobShown, streams.take(1))))
        // With no shown video at all, the reader asks the user to play it.
        assertEquals(Found.Failed("Play the video, then download it"), InstagramVideos.find(query(reel, null)))
    }

    @Test
    fun xTakesTheWantedClipsBestMp4FromThePostsDetails() {
        MockWebServer().use { server ->
            server.start()
            // Points the reader at the mock server by setting the syndication base without its
            // trailing slash.
            XVideos.syndication = server.url("/").toString().trimEnd('/')
            val mp4 = { url: String, rate: Int -> """{"content_type":"video/mp4","bitrate":$rate,"url":"$url"}""" }
            server.enqueue(MockResponse.Builder().body("""{"text":"Launch day","user":{"screen_name":"ana"},"mediaDetails":[
                {"type":"video","video_info":{"variants":[${mp4("https://v.x/1-low.mp4", 300)},${mp4("https://v.x/1-hi.mp4", 900)}]}},
                {"type":"photo"},
                {"type":"animated_gif","video_info":{"variants":[${mp4("https://v.x/3-low.mp4", 100)},${mp4("https://v.x/3.mp4", 500)},
                  {"content_type":"application/x-mpegURL","url":"https://v.x/3.m3u8"}]}}]}""").build())
            // The link names video/3 and the third media entry is the animated_gif, so the count
            // starts at one and includes the photo. The 500 mp4 beats the 100 one, and the m3u8
            // variant is not video/mp4.
            assertEquals(Found.File("https://v.x/3.mp4", "@ana Launch day.mp4"),
                XVideos.find(query("https://x.com/ana/status/1234567890/video/3", null)))
            // The request carries the status id, the token XVideos derives from it, and lang=en.
            assertEquals("/tweet-result?id=1234567890&token=${XVideos.token("1234567890")}&lang=en", server.takeRequest().target)
            // A gone post says so.
            server.enqueue(MockResponse.Builder().code(404).build())
            // A 404 from the endpoint gives this failure.
            assertEquals(Found.Failed("This post isn't available"), XVideos.find(query("https://x.com/ana/status/1234567890", null)))
        }
    }
}
