/*
 * The text rules of a written page's document as the renderer serves it: markdown links that the
 * model leaves in its HTML become in-page anchors (group 1 the text, groups 2 and 3 the scheme and
 * the rest of the address), the tags a page may not carry (scripts, frames, styles, forms...) lose
 * their "<", and text put into HTML is escaped.
 */
package com.alvitec.core.custom

/** Text rules for a written page's HTML. */
object Document {
    /** A markdown link, [text](https://address). */
    val markdownLink = Regex("""\[([^\[\]\n]+)]\((https?://)([^\s()<>"]+)\)""")

    /** The "<" of a tag a written page may not carry. */
    val unsafe = Regex("""<(?=\s*/?\s*(script|iframe|frame|style|link|meta|base|object|embed|form|input|button|textarea|svg)\b)""", RegexOption.IGNORE_CASE)

    /** [text] made safe to stand in HTML text or a quoted attribute. */
    fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
