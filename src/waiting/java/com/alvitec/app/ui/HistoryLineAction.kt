/*
 * Turns a tap on a history line into a sheet pick or a writer close, chosen by the fixed kind.
 */
package com.alvitec.app.ui

import com.alvitec.core.custom.Writer
import com.alvitec.core.sheet.Line
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.trails.HistoryLine

/** A history line's tap: pick the page, pick the written page, or close the written page. The line is set before each use. */
private class HistoryLineAction(private val sheets: Sheet, private val writing: Writer, private val kind: Int) : () -> Unit {
    /**
     * Reading it before the first assignment throws UninitializedPropertyAccessException.
     */
    lateinit var line: HistoryLine

    override fun invoke() {
        when (kind) {
            0 -> {
                // Kind 0 needs a Page line and any other kind a Written one; another subtype
                // throws ClassCastException.
                val page = line as HistoryLine.Page
                val tab = page.tab
                // A page still shown in a tab is picked as an open line, otherwise as a visited
                // one with its time.
                sheets.pick(
                    if (tab != null) Line.Open(tab, page.title, page.site, page.url)
                    else Line.Visited(page.at, page.url, page.title, page.site)
                )
            }
            1 -> {
                val page = (line as HistoryLine.Written).page
                sheets.pick(Line.Written(page.id, page.title, page.from))
            }
            else -> writing.close((line as HistoryLine.Written).page.id, true)
        }
    }
}
