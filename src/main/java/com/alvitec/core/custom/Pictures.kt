/*
 * Pairs a regex for `<img>` tags that have a quoted src with a function that turns a URL into a
 * short base-36 name; both live in the companion.
 */
package com.alvitec.core.custom

/** Finds `<img>` tags in page HTML and gives each picture a stable name derived from its URL. */
abstract class Pictures {
    companion object {
        // An `<img>` with a quoted `src`: group 1 is the opening quote, which must also close the
        // value, so a double-quoted src may hold single quotes and the other way round; group 2 is
        // the src itself.
        @JvmField
        val img = """<img\b[^>]*?\bsrc\s*=\s*(["'])(.*?)\1[^>]*>""".toRegex()

        // The alt attribute of a tag, quoted either way: group 2 is its text.
        private val altText = """\balt\s*=\s*(["'])(.*?)\1""".toRegex()

        // What a picture tag stands for in text: its alt text, else the name the page gave the
        // picture when its src is one of [pictures] (name to URL), else nothing.
        @JvmStatic
        fun alt(tag: String, pictures: Map<String, String>): String =
            altText.find(tag)?.groupValues?.get(2)?.takeIf { it.isNotBlank() }
                ?: img.find(tag)?.groupValues?.get(2)?.let { src -> pictures.entries.firstOrNull { it.value == src }?.key }
                ?: ""

        // A picture's name derived from its URL: a 64-bit polynomial hash (seed
        // 1125899906842597, factor 31), written unsigned in base 36.
        @JvmStatic
        fun key(url: String): String {
            var hash = 1125899906842597L
            for (c in url) hash = 31 * hash + c.code
            // The loop may overflow and wrap, and toULong keeps every bit, so the name never
            // carries a minus sign.
            return hash.toULong().toString(36)
        }
    }
}
