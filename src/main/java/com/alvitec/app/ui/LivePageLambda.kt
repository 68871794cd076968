package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.core.pages.pageKey
import com.alvitec.core.trails.HistoryLine

/**
 * Zero-argument callbacks; [classId] picks the body, [first] and [second]
 * hold the values it captured.
 */
class LivePageLambda(
    val classId: Int,
    var first: Any?,
    var second: Any?,
) : Function0<Any?> {

    /**
     * Leaves both captured values null; since first and second are vars, they must be set before
     * invoke for any body that casts them to a non-null type, or that cast throws.
     */
    constructor(classId: Int) : this(classId, null, null)

    /**
     * Dispatches on classId, casting first and second to the types that body expects, so a classId
     * paired with the wrong captures fails with ClassCastException. The built body is kind 22 (the
     * bag's other bodies wait in LivePageLambdaOther.kt and LivePageLambdaLibrary.kt); other ids do
     * nothing.
     */
    override fun invoke(): Any? = when (classId) {
        22 -> {
            val line = first as HistoryLine
            val wiring = second as Wiring
            // Only page lines are handled; any other HistoryLine fails this cast.
            val urls = (line as HistoryLine.Page).urls
            val forgetting = wiring.forgetting
            // Closes the page's open tabs, then drops its rows, index entries and history.
            for (url in urls) {
                val key = pageKey(url)
                val browser = forgetting.browser
                val open = browser.tabs.value.filter { tab ->
                    !tab.`private` && pageKey(tab.state.value.url) == key
                }
                for (tab in open) browser.close(tab)
                val pages = forgetting.pages
                val index = pages.index
                val rowKey = pageKey(url)
                // Example: a key "site.test/a?b" gives the pattern "%site.test%", a coarse LIKE
                // match; the exact pageKey filters below then keep only rows for this page.
                val pattern = "%" + rowKey.substringBefore('/').substringBefore('?') + "%"
                val pageRows = pages.q.pagesLike(pattern).executeAsList().filter { pageKey(it.url) == rowKey }
                val visitRows = pages.q.visitsLike(pattern).executeAsList().filter { pageKey(it.url) == rowKey }
                pages.q.transaction {
                    for (row in pageRows) pages.q.deletePage(row.id)
                    for (row in visitRows) pages.q.deleteVisit(row.id)
                }
                // Collecting into a set removes duplicates, so a url that also appears in the rows
                // is removed from the history index only once.
                val forgotten = (pageRows.map { it.url } + visitRows.map { it.url } + url).toSet()
                for (row in pageRows) index.remove("page", row.id)
                for (each in forgotten) index.remove("history", each)
                val changes = pages.changes
                // The counter goes up by one for each forgotten url, so forgetting a line with
                // three urls raises it by three.
                changes.value = changes.value + 1
            }
            Unit
        }
        else -> Unit
    }
}
