/*
 * Tests helpers that read pages. IconLinks finds icon and manifest links in head HTML, reads icons
 * from manifest JSON and ranks them for a slot size. VideoPages tells whether a URL is a post on
 * one of the VideoSite entries and reads a status id. pressTargetScore and pressTarget match a
 * label to a pressable node across frame snapshots, flagging when the match sits in a frame that
 * holds a secret field.
 */
package com.alvitec.core.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PageLinksTest {
    @Test
    fun iconLinksReadTheHeadAndTheManifest() {
        val head = """
            <link rel="stylesheet" href="a.css">
            <link rel="icon" href="/f16.png" sizes="16x16 32x32">
            <link rel='apple-touch-icon' href='/touch.png'>
            <link rel="icon" href="data:image/png;base64,AA">
            <link rel="icon" type="image/svg+xml" href="/logo.svg">
            <link href="/m.json" rel="Manifest">
        """
        // rel matches whatever its case and in either order with href, while an empty href gives
        // no manifest.
        assertEquals("/m.json", IconLinks.manifest(head))
        assertNull(IconLinks.manifest("<link rel=manifest href=''>"))
        val icons = IconLinks.parse(head)
        // The stylesheet and the data: icon are left out, and the SVG is kept at this stage.
        assertEquals(listOf("/f16.png", "/touch.png", "/logo.svg"), icons.map { it.href })
        // "16x16 32x32" counts as 32, and the touch icon without sizes counts as 180.
        assertEquals(listOf(32, 180), icons.take(2).map { it.size })
        val manifest = IconLinks.manifestIcons("""{"icons":[
            {"src":"/i192.png","sizes":"192x192"},
            {"src":"/mask.png","sizes":"512x512","purpose":"maskable"},
            {"src":"/big.png","sizes":"512x512","purpose":"maskable any"},
            {"sizes":"48x48"}]}""")
        // Only a purpose of "maskable" alone marks an icon maskable, not "maskable any". The entry
        // without src is dropped, so four give three.
        assertEquals(listOf(false, true, false), manifest.map { it.maskable })
        assertEquals(emptyList<IconLink>(), IconLinks.manifestIcons("not json"))
        // For a 96 px slot: non-maskable first, then those big enough, then touch icons, then the
        // closest size; SVGs and repeated hrefs are left out.
        val ranked = IconLinks.order(96, icons + manifest + icons.first())
        // Traced for 96: touch (180), i192 (192) and big (512) are non-maskable and big enough,
        // with the touch icon first, then the closer size. f16 (32) is too small, mask is
        // maskable, and logo.svg and the repeated f16 are dropped.
        assertEquals(listOf("/touch.png", "/i192.png", "/big.png", "/f16.png", "/mask.png"), ranked.map { it.href })
    }

    @Test
    fun videoPagesKnowPostsOfEachSite() {
        assertEquals(VideoSite.TikTok, VideoPages.of("https://www.tiktok.com/@ana/video/7301234567890123456?lang=en"))
        assertEquals(VideoSite.TikTok, VideoPages.of("https://vm.tiktok.com/ZMabc/"))
        // A profile URL with no post is not a video page.
        assertNull(VideoPages.of("https://www.tiktok.com/@ana"))
        assertEquals(VideoSite.Instagram, VideoPages.of("https://www.instagram.com/reel/AbC-1/"))
        assertEquals(VideoSite.Instagram, VideoPages.of("https://instagram.com/some.user/p/AbC/"))
        assertNull(VideoPages.of("https://www.instagram.com/p"))
        // "/p/" counts after at most one segment, and "/p" needs an id.
        assertNull(VideoPages.of("https://www.instagram.com/a/b/p/AbC"))
        assertEquals(VideoSite.X, VideoPages.of("https://mobile.twitter.com/u/statuses/123456789"))
        assertNull(VideoPages.of("https://x.com/u"))
        // A host that merely ends in the site name, or a URL without a scheme, has no site.
        assertNull(VideoPages.site("https://phonetiktok.com/@a/video/1"))
        assertNull(VideoPages.site("tiktok.com/@a/video/1"))
        assertEquals("1234567890", VideoPages.statusId("https://x.com/u/status/1234567890/video/2"))
        // The ten-digit status id is returned, and the four-digit one is not.
        assertNull(VideoPages.statusId("https://x.com/u/status/1234"))
    }

    @Test
    fun pressTargetScoreRanksExactPrefixAndWordMatches() {
        val target = words("Save changes")
        val required = arrayListOf("save", "change")
        // Traced: 3 for the same words regardless of case and punctuation, and 2 when the label
        // starts with the target. 1 when every required word appears in any order, so "saves" and
        // "Changes" match "save" and "change", and null when one is missing.
        assertEquals(3, pressTargetScore(target, required, "  SAVE, changes! "))
        assertEquals(2, pressTargetScore(target, required, "Save changes now"))
        assertEquals(1, pressTargetScore(target, required, "Changes: saves"))
        assertNull(pressTargetScore(target, required, "Save"))
        // Three-letter words keep their "s", so "bus" is not "bu".
        assertNull(pressTargetScore("bu", arrayListOf("bu"), "the bus"))
    }

    @Test
    fun pressTargetPicksTheBestPressableAndRefusesSecretFrames() {
        val top = FrameSnapshot("top", "https://a.test/", listOf(
            Node("link", "Save changes later", id = 1),
            Node("heading", "Save changes", id = 2),
            Node("button", "Save changes", id = 3),
            Node("button", "Save changes", id = null),
        ))
        val login = FrameSnapshot("f1", "https://b.test/", listOf(
            Node("textbox", "Password", id = 1, secret = true),
            Node("button", "Sign in", id = 2),
        ))
        // The button beats the heading, the longer link and the button without an id. false shows
        // the frame has no secret field.
        assertEquals(Target("top", 3, "button", "Save changes") to false, pressTarget(listOf(top, login), "save changes", false))
        // With true as the third argument, the match is the link with id 1.
        assertEquals(1, pressTarget(listOf(top), "Save changes", true).first?.id)
        // A match in the frame holding the password field comes back flagged true.
        assertEquals(Target("f1", 2, "button", "Sign in") to true, pressTarget(listOf(top, login), "sign in", false))
        assertEquals(null to false, pressTarget(listOf(top), "delete", false))
    }
}
