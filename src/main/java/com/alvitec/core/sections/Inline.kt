/*
 * Turns markdown-style links, bold and italic markup into flat Span runs, recursing into each
 * match so nested styles combine.
 */
package com.alvitec.core.sections

abstract class Inline {
    companion object {
        /**
         * Group 1 is link text and group 2 its target, which allows one level of parentheses;
         * group 3 is bold text and group 4 is italic text.
         */
        @JvmField
        val mark = Regex("\\[([^\\]]+)]\\(((?:[^()\\s]|\\([^()\\s]*\\))+)\\)|\\*\\*(?!\\s)(.+?)(?<!\\s)\\*\\*|(?<![*\\w])\\*(?![\\s*])(.+?)(?<![\\s*])\\*(?![*\\w])")

        @JvmStatic
        fun spans(s: String, url: String?, b: Boolean, i: Boolean): ArrayList<Span> {
            val out = ArrayList<Span>(); var at = 0
            for (match in mark.findAll(s)) {
                if (match.range.first > at) out.add(Span(s.substring(at, match.range.first), url, b, i))
                val g = match.groupValues
                out += when {
                    // An enclosing link's url wins over a nested one.
                    g[1].isNotEmpty() -> spans(g[1], url ?: g[2], b, i)
                    g[3].isNotEmpty() -> spans(g[3], url, true, i)
                    else -> spans(g[4], url, b, true)
                }
                at = match.range.last + 1
            }
            if (at < s.length) out.add(Span(s.substring(at), url, b, i))
            return out
        }
    }
}
