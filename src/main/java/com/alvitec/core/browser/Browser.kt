/*
 * Keeps the open tabs and decides which of them hold a live browser engine. On construction it
 * marks every stored live page as suspended and rebuilds the tab list from the stored open pages,
 * so restored tabs start without an engine. Showing, hiding, closing and agent work all pass
 * through live, limit and awake: live attaches an engine, limit suspends the least recently used
 * unheld tabs beyond liveLimit, and awake either resumes an engine or schedules it to pause after
 * idleGrace. Non-private tabs mirror their address, scroll position, state and visits into Pages;
 * private tabs leave no record there.
 */
package com.alvitec.core.browser

import android.content.ContentValues
import android.provider.MediaStore
import com.alvitec.app.BrowserEngine
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.translated
import com.alvitec.app.browser.untranslated
import com.alvitec.core.db.Page
import com.alvitec.core.pages.PageRecord
import com.alvitec.core.pages.PageState
import com.alvitec.core.pages.Pages
import com.alvitec.core.pages.pageKey
import com.alvitec.core.request.PageRef
import com.alvitec.core.security.Security
import com.alvitec.core.system.Qa
import com.alvitec.core.system.Settings
import com.alvitec.core.translate.TranslateOutput
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.HashMap
import java.util.UUID

/**
 * The tabs, and the rule for how many of them hold a live engine at once.
 *
 * At most [liveLimit] tabs have an engine. Everything else carries only
 * its address, its title and its scroll position, held in SQLite.
 *
 * A tab the agent is driving is **held**: its engine is neither suspended
 * nor put to sleep while the agent is working in it.
 *
 * The tab being shown is held as well, and so is a user tab playing media.
 */

class Browser(

    private val engine: BrowserEngine,

    internal val pages: Pages,

    internal val security: Security,

    /** Read by [go] to choose the search provider for a typed query. */
    internal val settings: Settings,

    internal val scope: CoroutineScope,

    private val siteOf: PublicSuffixSites = PublicSuffixSites,

    internal val now: () -> Long = { System.currentTimeMillis() },

    private val liveLimit: Int = 4,

    private val idleGrace: Duration = 5.toDuration(DurationUnit.SECONDS),

    private val newId: () -> String = { UUID.randomUUID().toString() },

) {

    // The tab last shown, kept after hide so later calls can still find it; cleared only when that
    // tab is closed.
    var current: Tab? = null

    var reviveOnReturn = false

    init {
        // No engine survives a restart, so every page left live is suspended.
        pages.q.suspendLive()
    }

    // Built after the init block has run, so the stored pages read here are already suspended;
    // restored tabs are never private, never flagged as shown, and take lastUsed from the stored
    // lastSeen so limit orders them with new tabs.
    val all = MutableStateFlow<List<Tab>>(
        pages.q.openPages().executeAsList()
            .map { Pages.record(it) }
            .map { record ->
                Tab(
                    record.id,
                    record.opener,
                    false,
                    false,
                    TabState(url = record.url, title = record.title, desktop = record.desktop),
                    Scroll(record.scrollX, record.scrollY),
                    this,
                ).also { it.lastUsed = record.lastSeen }
            }
    )

    val tabs: StateFlow<List<Tab>> = all.asStateFlow()

    internal val shownTab = MutableStateFlow<Tab?>(null)

    val shown: StateFlow<Tab?> = shownTab.asStateFlow()

    /**
     * Whether any of the user's tabs is playing media. Set by
     * [mediaChanged].
     */
    val playing = MutableStateFlow(false)

    val mediaPlaying: StateFlow<Boolean> = playing.asStateFlow()

    // The buffer of 16 lets emitters go on without suspending while collectors lag by up to 16
    // values.
    val sent = MutableSharedFlow<Pair<Tab, Submission>>(extraBufferCapacity = 16)

    /** Each form a page submitted, with its tab. */
    val submissions: SharedFlow<Pair<Tab, Submission>> = sent.asSharedFlow()

    val loadedTabs = MutableSharedFlow<Tab>(extraBufferCapacity = 16)

    /** Each tab whose document finished loading. */
    val loaded: SharedFlow<Tab> = loadedTabs.asSharedFlow()

    val moreText = MutableSharedFlow<Tab>(extraBufferCapacity = 16)

    /** Each tab whose page, while being translated, shows text not yet asked for. */
    val untranslated: SharedFlow<Tab> = moreText.asSharedFlow()

    /**
     * Pending jobs that put a tab's engine to sleep, by tab id.
     */
    private val sleeps = HashMap<String, Job>()

    /** Whether new tabs are private. See [Tab.private]. */
    val privateOn = MutableStateFlow(false)

    val privateSession: StateFlow<Boolean> = privateOn.asStateFlow()

    /**
     * Whether the app is in the foreground.
     */
    var foreground = true

    fun openUser(url: String, show: Boolean = false, private: Boolean = privateOn.value): Tab {
        // A tab is private when either the argument or the current private session asks for it.
        // The tab is then always shown, whatever show says.
        val tab = add(Opener.User, url, private || privateOn.value, show)
        show(tab)
        return tab
    }

    /**
     * Add a tab without showing it.
     */
    fun add(
        opener: Opener,
        url: String,
        private: Boolean,
        show: Boolean,
    ) = Tab(newId(), opener, private, show, TabState(url = url), null, this)
        .also { tab ->
            val at = now()
            // lastUsed is stamped at creation so a tab never shown still has an age for limit to
            // compare.
            tab.lastUsed = at
            if (!private) {
                // The page starts as Live in storage even though no engine exists yet; live or
                // suspend later settle the stored state.
                pages.q.insertPage(
                    tab.id,
                    url,
                    null,
                    if (opener == Opener.Agent) "agent" else "user",
                    PageState.Live.key,
                    0,
                    at,
                )

                /*
                 * A search the user asked for shortly before opening this
                 * same page is carried over to the tab.
                 */
                pages.asked?.let {
                    // The carried search applies only to user tabs opened within 10 seconds of it
                    // on the same page key: with the search at 1000 ms and the tab opened at 8000
                    // ms the gap is 7000 ms and it carries over. It is consumed either way it
                    // matches, so only one tab receives it.
                    if (opener == Opener.User && at - it.at < 10_000L && pageKey(it.url) == pageKey(url)) {
                        pages.asked = null
                        pages.leading[tab.id] = Pages.Leading(it.phrases, at)
                    }
                }

            }
            val timeline = Qa.timeline
            if (timeline.on)
                timeline.record("tab.open", buildJsonObject {
                    put("tab", tab.id)
                    if (private) put("private", true)
                    else {
                        put("url", url)
                        put("opener", opener.name.lowercase())
                    }
                }, false)
            // The tab joins the list last, after storage and the timeline are written.
            all.update { it + tab }
        }

    fun show(tab: Tab): Tab {
        /*
         * In a private session a user's non-private tab is reopened as a
         * private one.
         */
        if (privateOn.value && !tab.private && tab.opener == Opener.User)
            // Returns the new private tab, already shown by openUser, instead of the one asked
            // for; the original tab stays open and unshown.
            return openUser(tab.state.value.url, show = false)

        val previous = shownTab.value
        if (previous != tab) {
            val timeline = Qa.timeline
            if (timeline.on)
                timeline.record("tab.show", buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) put("private", true) else put("url", tab.state.value.url)
                }, false)
        }
        // The tab being left gets its leave time, which limit uses to rank it for suspension.
        previous?.takeIf { it != tab }?.lastUsed = now()
        shownTab.value = tab
        current = tab
        val at = now()
        tab.lastUsed = at
        if (!tab.private) pages.seen(at, tab.id)
        // Showing a tab always gives it an engine, which can make limit suspend another tab.
        live(tab)
        awake(tab)
        // The previous tab is no longer shown, so awake schedules its sleep unless it is busy or
        // plays media.
        previous?.takeIf { it != tab }?.let(::awake)
        return tab
    }


    /**
     * Keep [tab]'s engine running while it is shown, busy or a user tab
     * playing media; otherwise put it to sleep after [idleGrace].
     *
     * There is at most one pending sleep per tab, restarted on every call.
     */
    fun awake(tab: Tab) {
        // Tabs without an engine have nothing to pause or resume.
        val engine = tab.engine ?: return
        val id = tab.id

        // Any pending sleep is cancelled first, so a tab that became held is not paused later by
        // an older job.
        sleeps.remove(id)?.cancel()
        // && binds tighter than ||: media holds a tab only when it is also a user tab.
        val holding = tab == shownTab.value
                || tab.busy > 0
                || tab.opener == Opener.User && tab.state.value.media

        if (!holding) {
            val hangup = scope.launch {
                delay(idleGrace)
                // Checked when the delay ends, since the engine may have been woken or destroyed
                // meanwhile.
                if (engine.awake && !engine.destroyed) {
                    engine.awake = false
                    engine.view.onPause()
                }
            }
            sleeps[id] = hangup
            return
        }
        // Resuming only an engine that is asleep keeps onResume from running twice in a row.
        if (!engine.awake && !engine.destroyed) {
            engine.awake = true
            engine.view.onResume()
        }
    }

    /**
     * Recompute whether any of the user's tabs plays media.
     *
     * The agent's tabs do not count.
     */
    fun mediaChanged() {
        // Every tab is then passed through awake, so a user tab that stopped playing starts its
        // grace period and one that started is resumed.
        val playing = all.value.any { it.opener == Opener.User && it.state.value.media }
        this.playing.value = playing
        all.value.forEach(::awake)
    }

    fun close(tab: Tab) {
        val timeline = Qa.timeline
        if (timeline.on)
            timeline.record("tab.close", buildJsonObject {
                put("tab", tab.id)
                if (tab.private) put("private", true)
            }, false)

        /*
         * Closing the shown tab is the user leaving it - record the time.
         */
        if (shownTab.value == tab) {
            tab.lastUsed = now()
            if (!tab.private) pages.seen(tab.lastUsed, tab.id)
        }
        // The pending sleep is cancelled before the engine is destroyed so the job never touches a
        // dead view.
        sleeps.remove(tab.id)?.cancel()
        tab.engine?.let {
            // The tab is detached before its engine is destroyed.
            tab.detach()
            it.destroy()
        }
        all.update { it - tab }
        // Stored pages are marked Closed, not deleted.
        if (!tab.private) pages.state(tab.id, PageState.Closed)
        if (shownTab.value == tab) shownTab.value = null
        if (current == tab) current = null
    }


    /**
     * Close [tab] and show the tab that opened it, if that one is still
     * open.
     */
    fun backToOpener(tab: Tab): Boolean {
        // Returns false with nothing closed when the tab has no opener or the opener has already
        // been closed.
        val who = tab.openedBy ?: return false
        val holder = tab(who) ?: return false
        // Closing first clears the shown tab, so showing the opener sets it afresh.
        close(tab)
        show(holder)
        return true
    }

    fun hide() {
        val tab = shownTab.value ?: return
        shownTab.value = null
        val at = now()
        tab.lastUsed = at
        if (!tab.private) pages.seen(at, tab.id)
        awake(tab)
    }

    fun tab(id: String) = all.value.find { it.id == id }

    fun live(tab: Tab): WebViewTab {
        val begin = tab.state

        // An existing engine is returned unchanged; otherwise a new one is created, given the
        // tab's stored address and desktop flag, and a window its page opens becomes a popup tab.
        return tab.engine ?: engine.create(
            TabSpec(tab.opener, tab.id, tab.private, begin.value.desktop),
        ) { popup(tab) }.also {
            tab.attach(it)
            tab.loading()
            it.load(begin.value.url)
            if (!tab.private) pages.state(tab.id, PageState.Live)
            // The new tab is passed as the one to protect, so limit never suspends the engine it
            // just created.
            limit(tab)
            awake(tab)
        }
    }

    /**
     * A window opened by a page in [tab], as a new user tab. The agent's
     * tabs get none.
     */
    fun popup(tab: Tab): WebViewTab? {
        if (tab.opener == Opener.Agent) {
            tab.fact("Refused a popup window.")
            return null
        }
        // The popup tab is added with about:blank and is never loaded here; the returned engine is
        // handed back to the caller, which fills it.
        val opened = add(Opener.User, "about:blank", tab.private, false)
        opened.openedBy = tab.id
        val created = engine.create(
            TabSpec(opened.opener, opened.id, opened.private, false),
        ) { popup(opened) }
        opened.attach(created)
        if (!opened.private) pages.state(opened.id, PageState.Live)
        show(opened)
        // limit runs after show, so both the popup and the shown tab are kept.
        limit(opened)
        return created
    }

    /**
     * Undo the last visit of [url] in [tab] after its load failed.
     *
     * Only the user's own visits are recorded, so only those are undone.
     */
    fun failed(tab: Tab, url: String) {
        if (tab.private || tab.opener != Opener.User) return
        val page = tab.id
        val erase = pages.index

        // Only the most recent visit of this url in this tab is removed; with none stored nothing
        // changes.
        val last = pages.q.lastVisitOf(page, url).executeAsOneOrNull() ?: return

        pages.q.deleteVisit(last.id)
        erase.remove("page", page)
        // The history entry for the url then points at the latest remaining visit from any tab, or
        // is removed when none is left.
        val latest = pages.q.latestVisit(url).executeAsOneOrNull()
        if (latest == null)
            erase.remove("history", url)
        else
            erase.put(
                "history",
                Pages.historyDoc(latest.at, url, latest.site, latest.title),
                -1,
            )
        // Bumping this counter signals that stored pages or history changed.
        pages.changes.update { it + 1 }
    }

    fun go(tab: Tab, asked: String) {
        // When addressOf yields null, the typed text becomes a query URL from the search provider
        // chosen in settings.
        tab.load(
            addressOf(asked)
                ?: settings.searchProvider.value.url(asked)
        )
    }

    fun limit(protect: Tab) {

        /*
         * Suspend one tab at a time until no more than [liveLimit] hold an
         * engine.
         */
        while (true) {
            // With liveLimit 4 and 6 tabs holding engines, the loop suspends the two least
            // recently used candidates, recounting each time.
            val compiled = all.value.count { it.engine != null }
            if (compiled <= liveLimit) return

            /*
             * The least recently used tab with an engine, except [protect],
             * the one being shown, busy ones and user tabs playing media.
             */
            val tab = all.value
                .filter { it.engine != null }
                .filter { it != protect && it != shownTab.value && it.busy == 0 }
                .filter { it.opener != Opener.User || !it.state.value.media }
                .minByOrNull { it.lastUsed }
            // When every tab with an engine is held, the loop stops even though the count stays
            // above liveLimit.
            tab ?: return
            suspend(tab)
        }
    }

    /**
     * The tab a page reference points at: its own tab if it names one, else
     * the current tab if it shows that address, else the last user tab that
     * does.
     */
    fun over(ref: PageRef?): Tab? {
        ref ?: return null
        // A reference naming a tab resolves only to that tab, or null once it is closed; the
        // address is not used then.
        ref.tab?.let { return tab(it) }
        // Addresses are compared exactly here, unlike showPage, which compares page keys.
        current?.takeIf { it.state.value.url == ref.url }?.let { return it }
        return all.value.lastOrNull { it.opener == Opener.User && it.state.value.url == ref.url }
    }

    // false sorts before true, so the shown tab comes first, then the others from most to least
    // recently used.
    fun playingTabs(): List<Tab> = all.value
        .filter { it.opener == Opener.User && it.state.value.media }
        .sortedWith(compareBy<Tab> { it != shownTab.value }.thenByDescending { it.lastUsed })

    /**
     * Show the last user tab of this session on the same page as [url], or
     * open one.
     */
    fun showPage(url: String) {
        val key = pageKey(url)
        val found = all.value.lastOrNull {
            // Only tabs whose private flag matches the current session count, so a private session
            // never reuses a non-private tab.
            it.opener == Opener.User && it.private == privateOn.value && pageKey(it.state.value.url) == key
        }
        if (found != null) {
            show(found)
            return
        }
        openUser(url)
    }

    fun site(url: String): String? = siteOf.site(url)

    /**
     * Whether the desktop-site choice can't change [url] in [tab]: only a page with a site (an
     * http or https address) is fetched again as another device.
     */
    fun desktopFixed(tab: Tab, url: String): Boolean = site(url) == null

    /**
     * Drop [tab]'s engine, keeping its scroll position.
     */
    fun suspend(tab: Tab) {
        // Suspending a tab without an engine does nothing.
        val engine = tab.engine ?: return
        val id = tab.id
        sleeps.remove(id)?.cancel()
        val view = engine.view
        // Scroll is read before destroy, while the view still exists; pendingScroll lets the next
        // engine restore it.
        val scrollX = view.scrollX
        val scrollY = view.scrollY
        tab.pendingScroll = Scroll(scrollX, scrollY)
        tab.detach()
        engine.destroy()
        if (!tab.private) {
            pages.scroll(scrollX, id, scrollY)
            pages.state(id, PageState.Suspended)
        }
    }

    /**
     * Record that [tab] arrived at [url]. Only the user's own tabs go into
     * the history.
     */
    fun visited(tab: Tab, url: String) {
        if (tab.private) return
        val id = tab.id
        // The page's address is stored for agent tabs as well; only the visit history below is
        // limited to user tabs.
        pages.address(id, url, tab.state.value.title)
        if (tab.opener != Opener.User) return
        // Addresses that have no site are not recorded as visits.
        val site = siteOf.site(url) ?: return
        val title = tab.state.value.title
        val at = now()
        pages.q.insertVisit(id, url, site, title, at)
        pages.indexVisit(id, url, site, title, at, true)
        pages.leading[id]?.let { leading ->
            val visited = leading.visited
            // The carried search is recalled for visits within 60 seconds of it and within 3
            // seconds of the first such visit: since at 0 and first visit at 2000 ms, a visit at
            // 4000 ms recalls, one at 6000 ms drops the search.
            if (at - leading.since <= 60_000L && (visited == null || at - visited <= 3_000L)) {
                if (visited == null) leading.visited = at
                pages.index.recall(url, leading.phrases)
            } else {
                pages.leading.remove(id)
            }
        }
        pages.changes.update { it + 1 }
    }

    /*
     * Run [block] with [tab]'s engine, keeping the tab busy so that its
     * engine is neither suspended nor put to sleep meanwhile.
     */
    internal suspend fun <T> working(
        tab: Tab,
        block: suspend (WebViewTab) -> T,
    ): T {

        // busy counts nested calls, so the tab stays held until the outermost block ends.
        tab.busy++
        return try {

            tab.lastUsed = now()
            // live gives the tab an engine if it was suspended, and limit then spares it because
            // it is busy.
            val engine = live(tab)
            awake(tab)
            block(engine)

        } finally {

            // Runs even when block throws, so the count returns to its earlier value and awake can
            // schedule the sleep once the tab is no longer held.
            tab.busy--
            awake(tab)

        }
    }

    /**
     * The text segments of [tab]'s page that are not yet asked for, up to about [BATCH]
     * characters, for translation into [to].
     */
    internal suspend fun segments(tab: Tab, to: String): List<TextSegment> =
        working(tab) { it.untranslated(BATCH, false, to) }

    /**
     * Puts the translated texts of [output] into [tab]'s page; a segment of [asked] the reply
     * left out is offered again with the next batch.
     */
    internal suspend fun apply(tab: Tab, asked: List<TextSegment>, output: TranslateOutput) {
        working(tab) { engine -> engine.translated(asked.map { it.id }, output.translations.associate { it.id to it.text }, false) }
    }

    /** Opens [tab]'s address again in a new tab of the same kind, and shows it. */
    fun duplicate(tab: Tab): Tab = openUser(tab.state.value.url, private = tab.private)

    /** Highlights [query] on [tab]'s page. */
    fun find(tab: Tab, query: String) = tab.find(query)

    /**
     * Saves [tab]'s page to Downloads as a web archive named by its title, as a written page saves
     * its HTML; a page the engine can't archive saves nothing.
     */
    fun save(tab: Tab) {
        val view = live(tab).view
        val name = tab.state.value.title.ifBlank { "Page" }.replace('/', ' ') + ".mht"
        val file = File(view.context.cacheDir, name)
        view.saveWebArchive(file.path, false) { path ->
            val resolver = view.context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "multipart/related")
            }
            val uri = path?.let { resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) }
            if (uri != null) resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            file.delete()
        }
    }

    private companion object {
        /** The most characters one translation batch asks for. */
        const val BATCH = 3_000
    }
}

/** The record of a stored open page, as a restored tab starts from it. */
internal fun Pages.Companion.record(page: Page) = PageRecord().apply {
    id = page.id
    url = page.url
    title = page.title
    opener = if (page.opener == "agent") Opener.Agent else Opener.User
    state = PageState.entries.firstOrNull { it.key == page.state } ?: PageState.Suspended
    scrollX = page.scroll_x.toInt()
    scrollY = page.scroll_y.toInt()
    desktop = page.desktop != 0L
    lastSeen = page.last_seen
}
