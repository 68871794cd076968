/*
 * Forgetting a page line of the history: its open tabs close, and its page rows, visits and index
 * entries go, for every address folded into the line.
 */
package com.alvitec.core.trails

import com.alvitec.core.pages.pageKey

/** Forgets the page [line]: closes its tabs and drops its rows, index entries and history. */
fun History.forget(line: HistoryLine.Page) {
    for (url in line.urls) {
        val key = pageKey(url)
        browser.tabs.value.filter { tab -> !tab.`private` && pageKey(tab.state.value.url) == key }.forEach(browser::close)
        // Example: a key "site.test/a?b" gives the pattern "%site.test%", a coarse LIKE match; the
        // exact pageKey filters below then keep only rows for this page.
        val pattern = "%" + key.substringBefore('/').substringBefore('?') + "%"
        val pageRows = pages.q.pagesLike(pattern).executeAsList().filter { pageKey(it.url) == key }
        val visitRows = pages.q.visitsLike(pattern).executeAsList().filter { pageKey(it.url) == key }
        pages.q.transaction {
            for (row in pageRows) pages.q.deletePage(row.id)
            for (row in visitRows) pages.q.deleteVisit(row.id)
        }
        for (row in pageRows) pages.index.remove("page", row.id)
        for (each in (pageRows.map { it.url } + visitRows.map { it.url } + url).toSet()) pages.index.remove("history", each)
        pages.changes.value += 1
    }
}
