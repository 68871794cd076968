/*
 * Runs a search sheet shown over the current page. Each change to the typed words calls refresh,
 * which builds a ranked list of lines from index matches, stored offers, a typed address, a count
 * of the words in the page text, a web search line and an ask line, and chooses one marked line.
 * Picking a line opens a page, shows a tab, runs an action or starts an ask, then closes the
 * sheet. All state lives in the current flow, and every collaborator is assigned from outside.
 * start must run after current, scope, shell, askOff and over are set, and before words or shown
 * are read.
 */
package com.alvitec.core.sheet

import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.browser.addressOf
import com.alvitec.core.browser.hostOf
import com.alvitec.core.browser.readableAddress
import com.alvitec.core.memory.Memory
import com.alvitec.core.memory.StoredOffer
import com.alvitec.core.memory.normalize
import com.alvitec.core.memory.one
import com.alvitec.core.request.Action
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Index
import com.alvitec.core.request.Lead
import com.alvitec.core.request.Match
import com.alvitec.core.request.OfferHit
import com.alvitec.core.request.Recall
import com.alvitec.core.request.fold
import com.alvitec.core.request.terms
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.SheetPort
import com.alvitec.core.shell.WrittenPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class Sheet : SheetPort {
    lateinit var index: Index
    lateinit var recall: Recall
    lateinit var ask: Ask
    lateinit var over: Over
    lateinit var shell: ShellRequests
    lateinit var current: MutableStateFlow<SheetState>
    lateinit var written: () -> List<WrittenPage>
    lateinit var provider: () -> SearchProvider
    lateinit var privateTabs: () -> Set<String>
    lateinit var act: (Action) -> Unit
    lateinit var ledTo: (String, String) -> Unit
    lateinit var feedback: (String) -> Unit
    /** Writes a page on the words given, as the first run's "Write a page" example asks. */
    lateinit var write: (String) -> Unit
    lateinit var scope: CoroutineScope
    lateinit var state: StateFlow<SheetState>
    override lateinit var words: StateFlow<String>
    override lateinit var shown: StateFlow<Boolean>
    lateinit var privateSession: StateFlow<Boolean>
    lateinit var askOff: StateFlow<String?>
    /**
     * The job that reads the page text of the tab on top. open, close and a switch to another tab
     * cancel it.
     */
    var reading: Job? = null
    /**
     * The page text read by that job, or null until it finishes. Setting it does not refresh, so
     * the on-page count appears on the next refresh.
     */
    var text: String? = null
    lateinit var pageText: suspend (String) -> String?

    // Derives the exposed flows and follows the ask switch and the page on top.
    fun start() {
        // Eager sharing, seeded with the current value, makes words and shown readable as soon as
        // start returns.
        words = current.map { it.words }.stateIn(scope, SharingStarted.Eagerly, current.value.words)
        shown = current.map { it.shown }.stateIn(scope, SharingStarted.Eagerly, current.value.shown)
        // Refreshes when the ask switch changes, so the ask line and the fallback mark follow it.
        scope.launch { askOff.collect { refresh() } }
        scope.launch {
            // Pages that change while the sheet is hidden are ignored. open takes the page on top
            // itself.
            shell.over.collect { next ->
                if (current.value.shown && next != over) {
                    // Another tab: its page text no longer applies.
                    if (next.tab != over.tab) {
                        reading?.cancel()
                        text = null
                    }
                    // over is replaced before refresh so the search line's site and the ask
                    // context use the new page.
                    over = next
                    refresh()
                }
            }
        }
    }

    // Shows the sheet over the current page and starts reading that tab's text.
    override fun open(keyboard: Boolean) {
        over = shell.over.value
        text = null
        reading?.cancel()
        // Only a page with a tab is read, and the result may be null.
        over.tab?.let { tab -> reading = scope.launch { text = pageText(tab) } }
        // A fresh state drops earlier words and items. Private is set only when the session and
        // the page are both private.
        current.value = SheetState(
            shown = true,
            keyboard = keyboard,
            private = privateSession.value && over.isPrivate,
        )
    }

    override fun heard(words: String) {
        if (!current.value.shown) open(keyboard = false)
        // Clearing history is needed because refresh returns early while history is shown.
        current.value = current.value.copy(keyboard = false, history = false)
        type(words)
    }

    fun history(shown: Boolean) {
        // With history shown, refresh does nothing until history is turned off again.
        current.value = current.value.copy(words = "", history = shown, lines = emptyList(), marked = null)
    }

    override fun history() {
        open(keyboard = false)
        history(true)
    }

    override fun close() {
        reading?.cancel()
        // Resetting to the default state hides the sheet and clears words, items and mark. text
        // itself is kept.
        current.value = SheetState()
    }

    /** Types [words] and asks them, as picking the ask line would. */
    fun ask(words: String) {
        type(words)
        pick(Line.Ask(askOff.value))
    }

    /** Opens the sheet on the history. */
    fun openHistory() = history()

    /** Leaves the history for the ranked lines. */
    fun closeHistory() = history(false)

    /** Switches whether the next pick opens privately. */
    fun togglePrivate() {
        current.value = current.value.copy(private = !current.value.private)
    }

    fun keyboard(present: Boolean) {
        // Skips the write when nothing changes.
        if (current.value.keyboard == present) return
        current.value = current.value.copy(keyboard = present)
    }

    fun type(words: String) {
        current.value = current.value.copy(words = words)
        refresh()
    }

    override fun edit(words: String) { open(keyboard = true); type(words) }

    /**
     * Matches from an unknown source give null, and search drops them through mapNotNull.
     */
    fun lineOf(match: Match): Line? = when (match.source) {
        "custom" -> {
            val page = written().firstOrNull { it.id == match.ref }
            // A written page that still exists shows its from value; otherwise the match's meta is
            // shown.
            Line.Written(match.ref, match.title, if (page != null) page.from else match.meta.orEmpty())
        }
        "page" -> Line.Open(match.ref, match.title, (match.lead as? Lead.Site)?.site ?: match.meta.orEmpty(), match.url)
        "history" -> Line.Visited(match.at, match.ref, match.title, (match.lead as? Lead.Site)?.site ?: match.meta.orEmpty())
        "vault", "setting" -> Line.Thing(match)
        else -> null
    }

    fun refresh() {
        val state = current.value
        if (!state.shown || state.history) return
        val words = state.words

        val (items, marked) = words.trim().let { term ->
            if (term.isEmpty()) {
                // Blank or whitespace-only words give no items and no mark.
                emptyList<Line>() to null
            } else {
                val provider = provider()
                val site = over.url?.let { hostOf(it) }
                val read = Line.Search(provider.title, site)
                val off = askOff.value
                val speech = Line.Ask(off = off)
                val terms = term.terms()
                // For example, "feedback: slow page" gives a feedback line with "slow page". When
                // feedback is found, offers and index results are skipped.
                val feedback = feedbackPrefix.find(term)
                    ?.let { term.substring(it.range.last + 1).trim() }
                    ?.let { Line.Feedback(it) }

                val address = addressOf(term)?.let { url ->
                    Line.Address(url, readableAddress(url).trimEnd('/'))
                }

                // Offers ranked by how closely their names match the typed words.
                val offers: List<OfferHit> = if (feedback == null) {
                    // This assumes recall is a Memory; any other Recall fails the cast here.
                    val memory = recall as Memory
                    memory.offerList.value.map { offer ->
                        val names = listOf(offer.title, offer.title.substringAfter(' ', "")) + offer.aliases
                        val query = normalize(term)
                        // An offer scores the best one() result over its names. Offers scoring 0
                        // are dropped, the rest are ranked by score and then by uses, and the top
                        // four are kept. A score of 1.0 or more counts as exact.
                        offer to if (query.isEmpty()) 0.0 else names.maxOfOrNull { one(query, normalize(it)) } ?: 0.0
                    }.filter { it.second > 0.0 }
                        .sortedWith(compareByDescending<Pair<StoredOffer, Double>> { it.second }.thenByDescending { it.first.uses })
                        .take(4)
                        .map { (offer, score) ->
                            OfferHit(offer.id, offer.title, offer.icon, offer.action, offer.aliases, score >= 1.0, offer.uses)
                        }
                } else emptyList()

                val typed = if (feedback == null) {
                    index.search(term, now = System.currentTimeMillis(), source = SOURCES).mapNotNull { lineOf(it) }
                } else emptyList()

                // Mark order: feedback wins, then a typed address. Failing both, an exact offer
                // comes first, then the index's exact match, then a typed line whose folded title
                // equals the folded words, then a single-word site prefix.
                var marked: Line? = index.exact(term, System.currentTimeMillis())?.let { lineOf(it) }
                if (feedback != null) {
                    marked = feedback
                } else if (address == null) {
                    val shortcut = offers.firstOrNull { it.exact }?.let { Line.Shortcut(it) }
                    if (shortcut != null) {
                        marked = shortcut
                    } else if (marked == null) {
                        marked = typed.firstOrNull { fold(title(it)).trim() == fold(term) }
                        if (marked == null) {
                            // A single word may be the start of a known site.
                            marked = if (terms.size == 1 && terms[0].length >= 2 && ' ' !in term) {
                                typed.firstOrNull {
                                    when (it) {
                                        is Line.Open -> fold(it.site).removePrefix("www.").startsWith(terms[0])
                                        is Line.Visited -> fold(it.site).removePrefix("www.").startsWith(terms[0])
                                        else -> false
                                    }
                                }
                            } else null
                        }
                    }
                } else {
                    marked = address
                }

                // Counts non-overlapping occurrences of the words in the page text.
                val text = this.text
                val quoted = if (text != null) {
                    // Words shorter than two characters are never counted.
                    val word = fold(term.trim())
                    var count = 0
                    if (word.length >= 2) {
                        val folded = fold(text)
                        var at = folded.indexOf(word)
                        // The search resumes after each match, so "aa" counts twice in "aaaa", not
                        // three times.
                        while (at >= 0) {
                            count++
                            at = folded.indexOf(word, at + word.length)
                        }
                    }
                    if (count > 0) Line.OnPage(term, count) else null
                } else null

                // The marked line comes first, then feedback, address, shortcuts and index lines.
                // Duplicate keys keep their first line. Five lines are kept, or four plus the
                // on-page line, and the search and ask lines always follow, so the list holds at
                // most seven lines.
                val listed = (listOfNotNull(marked) + listOfNotNull(feedback, address) +
                        offers.map { Line.Shortcut(it) } + typed)
                    .distinctBy { it.key }
                    .take(if (quoted != null) 4 else 5) + listOfNotNull(quoted)

                // The fallback mark is set after the list is built, so the search or ask line is
                // not listed twice. Ask is marked when it is available, search otherwise.
                if (marked == null) marked = if (off == null) speech else read

                (listed + read + speech) to marked
            }
        }
        // The state captured at the start is copied, so only items and marked change.
        current.value = state.copy(lines = items, marked = marked)
    }

    // Only lines that lead somewhere are picked on send.
    override fun send() {
        // With nothing marked, send does nothing. Thing lines and shortcuts whose action is not
        // Open are never picked this way.
        val target = current.value.marked ?: return
        if (target !is Line.Thing &&
            (target !is Line.Shortcut || target.offer.action.kind == Action.Kind.Open)) pick(target)
    }

    fun pick(target: Line) {
        val words = current.value.words.trim()
        val private = current.value.private
        when (target) {
            is Line.Address -> {
                // In a private session the address is opened but nothing is recorded.
                if (!private) ledTo(target.url, words)
                shell.open(target.url, private)
            }
            is Line.Open -> {
                remember(words, target.title, target.site, target.url)
                // In a private session a page open in a non-private tab is reopened privately.
                if (!private || target.url == null || target.tab in privateTabs()) {
                    shell.browser.tab(target.tab)?.let { shell.browser.show(it) }
                } else shell.open(target.url, true)
            }
            is Line.Visited -> {
                remember(words, target.title, target.site, target.url)
                shell.open(target.url, private)
            }
            is Line.Written -> shell.showWritten(target.id)
            is Line.Shortcut -> {
                // Recording the use and reloading the offers lets the uses tie-break in refresh
                // see the new count.
                if (!private) {
                    val memory = recall as Memory
                    memory.record(words, target.offer.title)
                    memory.q.used(System.currentTimeMillis(), target.offer.id)
                    memory.offerList.value = memory.loadOffers()
                }
                val action = target.offer.action
                val url = action.url
                // An Open action with a URL opens in the shell; every other action goes to act.
                if (action.kind == Action.Kind.Open && url != null) {
                    if (!private) ledTo(url, words)
                    shell.open(url, private)
                } else act(action)
            }
            is Line.Thing -> index.open(target.match)
            is Line.Feedback -> feedback(target.words)
            is Line.OnPage -> shell.shows.tryEmit(ShellRequests.Show.Find(target.word))
            is Line.Search -> {
                if (!private) recall.record(words, "Search “$words”")
                shell.open(provider().url(words), private)
            }
            is Line.Ask -> {
                // When asking is off, the sheet stays open because close is skipped.
                if (target.off != null) return
                // The request is recorded as a search pick is, so the memory pass reads it.
                if (!private) recall.record(words, "Ask")
                ask.exchange.clear()
                // The ask runs against the page under the sheet, and it is private if either the
                // sheet or that page is.
                ask.over = Over(over.tab, over.url, over.title, over.written, private || over.isPrivate)
                ask.start(words.trim())
            }
        }
        // Every pick closes the sheet, except the disabled ask above.
        close()
    }

    /** Sends the drawn [state]: outside the history, its marked line is picked. */
    fun go(state: SheetState) { if (!state.history) current.value.marked?.let(::pick) }

    /** Stops offering the shortcut [line]: its offer is removed and the lines are ranked again. */
    fun removeShortcut(line: Line.Shortcut) {
        val memory = recall as Memory
        memory.q.removeOffer(line.offer.id)
        memory.offerList.value = memory.loadOffers()
        refresh()
    }

    /** Searches the typed words on the search line's site only, then closes the sheet. */
    fun searchSite(line: Line.Search) {
        val words = current.value.words.trim()
        shell.open(provider().url("site:${line.site} $words"), current.value.private)
        close()
    }

    /** Picks the written page [page], as its line in the sheet would. */
    fun select(page: WrittenPage) = pick(Line.Written(page.id, page.title, page.from))

    // Records where the typed words led, outside private sessions.
    fun remember(words: String, title: String, site: String, url: String?) {
        // Empty words are not recorded, so a pick made without typing leaves no trace.
        if (current.value.private || words.isEmpty()) return
        recall.record(words, "$title ($site)")
        url?.let { ledTo(it, words) }
    }

    // The title a line is matched by; lines without one match nothing.
    private fun title(line: Line?): String = when (line) {
        is Line.Open -> line.title
        is Line.Visited -> line.title
        is Line.Written -> line.title
        is Line.Thing -> line.match.title
        is Line.Shortcut -> line.offer.title
        else -> ""
    }

    companion object {
        /** The address's host without a leading "www.", or null, as the sheet's lines show it. */
        fun hostOf(url: String): String? = com.alvitec.core.browser.hostOf(url)
        @JvmField
        val SOURCES = setOf("page", "history", "custom", "vault", "setting")
        @JvmField
        val feedbackPrefix = Regex("^\\s*feedback\\b[\\s:,.\\-–—]*")
    }
}
