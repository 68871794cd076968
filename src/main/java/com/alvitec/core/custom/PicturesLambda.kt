/*
 * Packs callbacks into one function object. The constructor's classId picks the branch that
 * invoke runs, and captured, set afterwards, supplies the object that branch reads. Branch 0
 * rewrites one `<img>` match whose src is in group 2 and names the picture with Pictures.key. The
 * query binders and the row mapper that R8 merged in here (branches 1 and up), the generated
 * database code's own lambdas, stand in PicturesLambda.2.kt.
 */
package com.alvitec.core.custom


internal class PicturesLambda(private val classId: Int) : (Any?) -> Any? {
    /**
     * Read on every call and cast to the type its branch expects, so it must be set first; a
     * mismatched or null value makes the cast throw.
     */
    var captured: Any? = null
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                // block maps a picture's key to the text that will stand in its src.
                val block = captured as (String) -> String
                val m = p1 as MatchResult
                val url = m.groupValues[2].replace("&amp;", "&")
                if (!url.startsWith("https://")) return ""      // drop pictures not served over https
                // Only the src changes: every occurrence of the raw, still-escaped src in the tag
                // is swapped for block's output, and the other attributes stay.
                return m.value.replace(m.groupValues[2], block(Pictures.key(url)))
            }
        }
        return Unit
    }
}
