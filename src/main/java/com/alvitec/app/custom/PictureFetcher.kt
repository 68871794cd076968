package com.alvitec.app.custom

import com.alvitec.core.custom.PictureFile
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

// Fetches what a link leads to over HTTPS only, following at most five redirects by hand.
// A web page yields its address and the main picture named in its markup, if any. A picture
// file (not SVG, at most 3,000,000 bytes) yields its bytes. Anything else yields null.
class PictureFetcher {
    // Supplies the User-Agent sent with every request.
    lateinit var userAgent: () -> String

    /**
     * Page holds the address reached after redirects and the page's picture link, which is null
     * when none is found; Picture holds the fetched file.
     */
    /** The picture at [url], or a page's main picture followed once; null when none comes. */
    fun fetch(url: String, referer: String?): PictureFile? = when (val got = get(this, url, referer)) {
        is Got.Picture -> got.file
        is Got.Page -> got.picture?.let { (get(this, it, got.url) as? Got.Picture)?.file }
        null -> null
    }

    sealed interface Got {
        class Page : Got {
            var url: String? = null
            var picture: String? = null
        }

        class Picture : Got {
            var file: PictureFile? = null
        }
    }

    companion object {
        val meta = Regex("""<meta\b[^>]*>""")
        val content = Regex("""content\s*=\s*["']([^"']+)["']""")

        /** The page's main picture as its markup names it: og:image, else twitter:image; null without one. */
        fun mainPicture(html: String): String? {
            val tags = meta.findAll(html).map { it.value }.toList()
            return listOf("og:image", "twitter:image").firstNotNullOfOrNull { name ->
                tags.firstOrNull { tag -> Regex("""(property|name)\s*=\s*["']$name["']""", RegexOption.IGNORE_CASE).containsMatchIn(tag) }
                    ?.let { tag -> content.find(tag)?.groupValues?.get(1) }
            }
        }

        // Any failure along the way yields null.
        fun get(fetcher: PictureFetcher, first: String, referer: String?): Got? = try {
            // The result stays null unless a 200 response is an HTML page or an accepted picture.
            var url = first; var hops = 0; var result: Got? = null
            // If five redirects follow one another, or a redirect leads to a non-HTTPS address,
            // the loop ends with a null result.
            while (hops < 5 && url.startsWith("https://")) {
                val connection = URL(url).openConnection() as HttpsURLConnection
                try {
                    // The Referer, when given over HTTPS, is reduced to its origin.
                    connection.apply { instanceFollowRedirects = false; connectTimeout = 10000; readTimeout = 15000; useCaches = false
                        setRequestProperty("User-Agent", fetcher.userAgent()); setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg,image/*;q=0.8")
                        if (referer != null && referer.startsWith("https://")) setRequestProperty("Referer", "https://" + referer.substringAfter("://", referer).substringBefore('/') + "/") }
                    if (connection.responseCode in 300..399) { url = URL(URL(url), connection.getHeaderField("Location") ?: return null).toString(); hops++; continue }
                    // Parameters are dropped and case is folded, so "Text/HTML; charset=utf-8"
                    // becomes "text/html". A missing type becomes an empty string, which matches
                    // neither branch below.
                    val type = connection.contentType?.substringBefore(';')?.trim()?.lowercase() ?: ""
                    if (connection.responseCode == 200 && type == "text/html") {
                        // Only the first 400,000 bytes of the page are read.
                        val html = connection.inputStream.use { it.readNBytes(400_000).toString(Charsets.UTF_8) }
                        // The picture link is resolved against the final page address after
                        // "&amp;" is turned into "&".
                        result = Got.Page().also { it.url = url; it.picture = mainPicture(html)?.let { link -> URL(URL(url), link.replace("&amp;", "&")).toString() } }
                        break
                    }
                    // An unknown length is reported as -1, so it passes this check and the read
                    // loop enforces the limit instead.
                    if (connection.responseCode == 200 && type.startsWith("image/") && type != "image/svg+xml" && connection.contentLengthLong <= 3_000_000) {
                        // The read stops and returns null as soon as more than 3,000,000 bytes
                        // have arrived.
                        result = Got.Picture().also { it.file = PictureFile().also { file -> file.type = type; file.bytes = connection.inputStream.use { stream -> val output = ByteArrayOutputStream(); val buffer = ByteArray(16_384); var count = stream.read(buffer); while (count >= 0) { output.write(buffer, 0, count); if (output.size() > 3_000_000) return null; count = stream.read(buffer) }; output.toByteArray() } } }
                    }
                    // Any other status or type leaves the result null.
                    break
                } finally { connection.disconnect() }
            }
            result
        } catch (failure: Throwable) { null }
    }
}
