/*
 * Classifies and rewrites link addresses with regex tables and string slicing rather than a URL
 * parser. unwrap and handoff both cut the query out by hand and share decode. The object holds
 * only constant tables, so its methods can be called in any order.
 */
package com.alvitec.core.browser

/**
 * Rules for recognising app links: store listings, link trampolines, known redirect
 * wrappers and deep links handed off in query parameters.
 */
object AppLinks {
    /**
     * The trailing \b rejects a longer word such as detailsfoo, while details?id= or details/
     * still match.
     */
    val LISTING =
        Regex("""^(market://details|https?://play\.google\.com/store/apps/details)\b""")

    // A dotted package name such as `com.foo.bar`.
    val PACKAGE = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+""")

    /** Hosts of deep-link and link-shortening services. */
    val TRAMPOLINES = listOf("onelink.me", "app.link", "page.link", "adj.st")

    /** (host, path, param) → the query parameter holding the destination. */
    val REDIRECTS: List<Triple<String, String, String>> = listOf(
        Triple("youtube.com", "/redirect", "q"),
        Triple("google.com", "/url", "q"),
        Triple("l.facebook.com", "/l.php", "u"),
        Triple("lm.facebook.com", "/l.php", "u"),
        Triple("l.instagram.com", "", "u"),
        Triple("l.threads.net", "", "u"),
    )

    /** Query parameters that may carry a deep link. */
    val HANDOFFS = setOf("af_dp", "deep_link_value", "redirect_url")

    /** Matches an address with a non-http scheme, i.e. one that names an app. */
    val APP_ADDRESS = Regex("""^(?!https?:)[a-z][a-z0-9+.-]*://""")

    /** Returns the first decoded handoff parameter value that is an app address, or null. */
    fun handoff(url: String): String? {
        // An address without '?' yields an empty query, so no parameter matches and null is
        // returned.
        val query = url.substringAfter('?', "").substringBefore('#')
        return query.split('&')
            .filter { it.substringBefore('=').lowercase() in HANDOFFS }
            .map { decode(it.substringAfter('=', "")) }
            .firstOrNull { APP_ADDRESS.containsMatchIn(it) }
    }

    fun unwrap(url: String): String? {
        // Without "://" the authority is empty, so no rule matches and null is returned.
        val authority = url.substringAfter("://", "")
        val hostPart = authority.substringBefore('/').substringBefore('?').substringBefore('#')
        val host = hostPart
            .lowercase().removePrefix("www.").removePrefix("m.")
        // Dropping trailing slashes lets /l.php/ match, and a bare "/" becomes the empty path that
        // host-only rules expect.
        val path = authority.drop(hostPart.length).substringBefore('?').substringBefore('#').trimEnd('/')
        val rule = REDIRECTS.firstOrNull { (h, p, _) ->
            // The exact host, or a subdomain of a rule host that has more than one dot.
            val bare = host == h ||
                (host.endsWith(".$h") && h.count { it == '.' } > 1)
            bare && path == p
        } ?: return null
        // Unlike handoff, the parameter name is matched case-sensitively, and its first occurrence
        // wins.
        val raw = url.substringAfter('?', "").substringBefore('#').split('&')
            .firstOrNull { it.substringBefore('=') == rule.third }
            ?.substringAfter('=', "") ?: return null
        return decode(raw).takeIf {
            it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true)
        }
    }

    /**
     * Percent-decodes [s] byte by byte ('+' becomes a space) and decodes the result as UTF-8.
     */
    fun decode(s: String): String {
        // Collecting bytes lets multi-byte escapes such as %C3%A9 join into one character.
        val out = ArrayList<Byte>(s.length)
        var i = 0
        while (i < s.length) {
            // A '%' with non-hex digits or too few following characters is copied literally.
            val hex = if (s[i] == '%' && i + 2 < s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
            if (hex != null) {
                out.add(hex.toByte())
                i += 3
            } else {
                if (s[i] == '+') out.add(' '.code.toByte())
                else for (byte in s[i].toString().encodeToByteArray()) out.add(byte)
                i++
            }
        }
        // Malformed byte sequences become replacement characters instead of throwing.
        return out.toByteArray().decodeToString()
    }

}
