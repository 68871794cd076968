/*
 * Turns a URL into a page key so variants of one address compare equal, splitting it into host,
 * path and query by string slicing and using the tracking and language patterns below. Pages,
 * the store of the open pages and their visits, stands below them.
 */
package com.alvitec.core.pages

import com.alvitec.core.db.IndexQueries
import com.alvitec.core.db.TopSites
import com.alvitec.core.db.VisitsBySite
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Index
import com.alvitec.core.request.Lead
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * The page key: host + path + query, scheme ignored. Query keys that only carry
 * tracking noise are dropped; everything else is kept in its original order.
 */
fun pageKey(rawUrl: String): String {
    val noFragment = rawUrl.substringBefore('#')
    val noScheme = noFragment.substringAfter("://", noFragment)
    val host = noScheme.substringBefore('/').substringBefore('?').lowercase().removePrefix("www.")
    val rest = noScheme.drop(noScheme.substringBefore('/').substringBefore('?').length)
    val path = rest.substringBefore('?').replace(language, "").trimEnd('/')
    val query = rest.substringAfter('?', "")
        .split('&')
        .filter { it.isNotEmpty() && !it.substringBefore('=').matches(tracking) }
        .joinToString("&")
    return host + path + if (query.isEmpty()) "" else "?$query"
}

val tracking = Regex("utm_.*|fbclid|gclid|gclsrc|dclid|msclkid|mc_cid|mc_eid|igshid|yclid|_ga|_gl")

/** ONLY at the start of the path ("/es/noticias"), never deeper. */
val language = Regex(
    "^/(?:en|es|ca|eu|gl|fr|de|it|pt|nl|ru|uk|pl|sv|da|no|nb|fi|cs|sk|ro|hu|el|tr|ar|he|ja|ko|zh|hi)(?:[-_][a-zA-Z]{2,4})?(?=/|$)",
)

/** The host a visit was made on, as its address spells it; "https://www.mail.example/in" gives "www.mail.example". */
val VisitsBySite.host: String
    get() = url.substringAfter("://", url).substringBefore('/').substringBefore('?').substringBefore(':').lowercase()

/**
 * The store of the pages open in tabs and of their visits. It keeps each page's row as its tab
 * moves, scrolls and is seen, puts every visit into the index as the tab's page and as a history
 * entry, and carries a search the user just asked for over to the tab it opens, so that the
 * visits that follow recall its words. [changes] counts the writes that change pages or history.
 */
class Pages(
    val q: IndexQueries,
    /** The search index, where the pages and their history are found from the sheet. */
    val index: Index,
) {
    /** A search the user asked for: where it led, its words and when. */
    class Asked(val url: String, val phrases: List<String>, val at: Long)

    /** A search carried over to a tab since [since]; [visited] is its first recalled visit. */
    class Leading(val phrases: List<String>, val since: Long) {
        @Volatile var visited: Long? = null
    }

    /** The search last asked for, until a tab opening its page takes it. */
    @Volatile var asked: Asked? = null

    /** The searches carried over to tabs, by tab id. */
    val leading = ConcurrentHashMap<String, Leading>()

    /** Goes up by one at every change of the stored pages or history. */
    val changes = MutableStateFlow(0)

    /** Marks page [id] as seen at [at]. */
    fun seen(at: Long, id: String) = q.seenPage(at, id)

    /** Stores the [state] of page [id]. */
    fun state(id: String, state: PageState) = q.setPageState(state.key, id)

    /** Stores where page [id] is scrolled to. */
    fun scroll(x: Int, id: String, y: Int) = q.scrollPage(x.toLong(), y.toLong(), id)

    /** Stores whether page [id] shows the desktop site. */
    fun desktop(id: String, on: Boolean) = q.setPageDesktop(if (on) 1L else 0L, id)

    /** Stores that page [id] now shows [url], with its [title] when known. */
    fun address(id: String, url: String, title: String?) = q.movePage(url, title?.ifBlank { null }, id)

    /**
     * Indexes a visit of [url] in tab [id]: the tab's page, and the history entry of the
     * address, whose weight goes up by one when the visit [counts].
     */
    fun indexVisit(id: String, url: String, site: String, title: String, at: Long, counts: Boolean) {
        index.put("page", Doc(id, title.ifBlank { site }, site, Lead.Site(site), readable(url), at, url), 0)
        index.put("history", historyDoc(at, url, site, title), if (counts) 1 else 0)
    }

    /** The sites with at least [visits] visits, most visited first. */
    fun repeatedSites(visits: Int): List<String> = q.repeatedSites(visits.toLong()).executeAsList().map { it.site }

    /** Records that the search for [phrases] led to [url] at [at], for the tab that opens it. */
    fun ledTo(url: String, phrases: List<String>, at: Long) {
        asked = Asked(url, phrases, at)
    }

    /** The newest [limit] visits, newest first. */
    fun history(limit: Int): ArrayList<Visit> =
        q.history(limit.toLong()).executeAsList().mapTo(ArrayList()) { Visit(it.page_id, it.url, it.site, it.title, it.at, it.id) }

    /** The most visited sites, for the sheet's tiles. */
    fun topSites(): List<TopSites> = q.topSites(8).executeAsList()

    /** Forgets every visit: the rows and their index entries go, and [changes] moves on. */
    fun clearHistory() {
        q.sqlDriver.execute(-1144761176, "DELETE FROM visit", 0)
        q.notifyChanged(-1144761176) { emit -> emit("visit") }
        index.replace("history", emptyList())
        changes.value += 1
    }

    /** The newest visits of [site]. */
    fun visitsOf(site: String): List<VisitsBySite> = q.visitsBySite(site, 200).executeAsList()

    companion object {
        /** The history entry of [url], last visited at [at]. */
        fun historyDoc(at: Long, url: String, site: String, title: String): Doc =
            Doc(url, title.ifBlank { site }, site, Lead.Site(site), readable(url), at, url)

        /** An address as words: no scheme and no "www.". */
        private fun readable(url: String) = url.substringAfter("://", url).removePrefix("www.")
    }
}
