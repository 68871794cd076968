/*
 * site picks a service from the scheme and host, and of then narrows it to post pages by splitting
 * the path into segments. statusId and host are helpers shared by both. Everything is a stateless
 * companion function, so no instance is ever needed.
 */
package com.alvitec.core.browser

/** Recognition of the three video services, by URL alone. */
internal abstract class VideoPages {
    companion object {
        // TikTok's short-link hosts.
        val TIKTOK_SHORT = setOf("vm.tiktok.com", "vt.tiktok.com")

        // Path segments that introduce an Instagram post.
        val INSTAGRAM_POSTS = setOf("p", "reel", "reels", "tv")

        /** Which of the three services, decided by the host alone, exact or as a subdomain; `phonetiktok.com` names nothing. */
        fun site(url: String): VideoSite? {
            // Only http and https URLs qualify, so schemeless text yields null before any host
            // parsing.
            if (!url.startsWith("https://") && !url.startsWith("http://")) return null
            val h = host(url)
            return when {
                siteOn(h, "tiktok.com") -> VideoSite.TikTok
                siteOn(h, "instagram.com") -> VideoSite.Instagram
                siteOn(h, "x.com") || siteOn(h, "twitter.com") -> VideoSite.X
                else -> null
            }
        }

        private fun siteOn(h: String, domain: String) = h == domain || h.endsWith(".$domain")

        /** Whether the url is a post page of one of the services, and if so which service. */
        fun of(url: String): VideoSite? {
            val site = site(url) ?: return null
            val segs = url.substringAfter("://", url).substringAfter('/', "")
                .substringBefore('?').substringBefore('#').split('/').filter { it.isNotEmpty() }
            return when (site) {
                // `/@user/video/<id>`, or any path on a short-link host.
                VideoSite.TikTok -> when {
                    segs.size >= 3 && segs[0].startsWith("@") && segs[1] == "video" -> site
                    TIKTOK_SHORT.contains(host(url)) && segs.isNotEmpty() -> site
                    else -> null
                }
                // The post kind in the first or second segment, followed by the post's code.
                VideoSite.Instagram -> {
                    val at = segs.indexOfFirst { it in INSTAGRAM_POSTS }
                    // `/p` alone gives at 0 but size 1, so null; `/a/b/p/code` gives at 2, also
                    // null.
                    if (at in 0..1 && segs.size > at + 1) site else null
                }
                // Only status pages.
                VideoSite.X -> if (statusId(url) != null) site else null
            }
        }

        /** The tweet's numeric id, straight from `/status/123` or `/statuses/123`, null wherever there is no status page to carry it. */
        fun statusId(url: String): String? = Regex(
            """^https?://(?:[\w-]+\.)?(?:x|twitter)\.com/[^/?#]+/status(?:es)?/(\d{5,25})""").find(url)?.groupValues?.get(1)

        /** Lowercase host, with path, query and port cut off. */
        fun host(url: String) = url.substringAfter("://", url)
            .substringBefore('/').substringBefore('?').substringBefore(':').lowercase()
    }
}
