/*
 * Lets an agent drive and read browser tabs. It runs batches of steps, takes text "looks" of the
 * page with refs for the things it can act on, reads page text in chunks, waits for text to
 * appear, opens tabs and returns screenshots. In act, a per-tab Mutex is taken first; actNow then
 * runs each step through perform and settle, takes a snapshot, and compares it with tab.lastLook
 * so that only the changes are reported. Three pieces of per-tab state tie these together:
 * tab.refs maps refs to targets, tab.lastLook holds the last look's lines, and tab.documents is
 * compared before and after to detect navigation. Every WebView call goes through use or
 * browser.working.
 */
package com.alvitec.core.browser

import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.pictures
import com.alvitec.app.browser.quiet
import com.alvitec.app.browser.select
import com.alvitec.app.browser.snapshot
import com.alvitec.app.browser.tap
import com.alvitec.app.browser.text
import com.alvitec.app.browser.type
import com.alvitec.core.security.Shield
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The browser's hands and eyes for the agent.
 *
 * The WebView is reached only through [Browser.working] and the [WebViewTab] it hands over.
 */
class BrowserTools(private val browser: Browser) {

    /** The most a rendered look may hold. */
    private val lookCap = 6_000

    /** The most one [read] hands back. */
    private val readCap = 20_000

    /** How long to let a page react to a step before waiting for it to load. */
    private val settle = 300.milliseconds

    /** Give up waiting for a load to finish after this long. */
    private val loadTimeout = 20.seconds

    /** A page has stopped drawing once it has been quiet for this long. */
    internal val quiet = 1.seconds

    /** …but it is not waited on for longer than this: a page that never goes quiet is still read. */
    private val drawTimeout = 8.seconds

    /**
     * One batch at a time, per tab id. [Mutex] because the lock is held across the suspensions of a
     * batch; a concurrent map, so callers on different threads get the same Mutex.
     */
    private val acting = ConcurrentHashMap<String, Mutex>()

    /** Let the page finish drawing before anything reads it, for no longer than [drawTimeout]. */
    internal suspend fun drawn(tab: WebViewTab) {
        // The page reports how long it has not changed; it is polled every 100 ms until that is
        // at least one second. If that doesn't happen within drawTimeout, reading goes ahead.
        withTimeoutOrNull(drawTimeout) { while (tab.quiet() < quiet.inWholeMilliseconds) delay(100) }
    }

    /** Carry out one step. A ref the page no longer shows fails the step. */
    private suspend fun perform(tab: Tab, webViewTab: WebViewTab, step: Step): Outcome {
        // Builds the one failure message used in two cases: tab.refs has no target for the ref, or
        // the WebViewTab call returns null for a target that is no longer on the page.
        val gone = { ref: String -> Outcome.Failed("the page no longer shows $ref; look again") }

        return when (step) {
            is Step.Tap -> {
                // The early return leaves perform at once, and the elvis on the next line handles
                // a null result from tap.
                val target = tab.refs.target(step.ref) ?: return gone(step.ref)
                webViewTab.tap(target) ?: gone(step.ref)
            }

            is Step.Type -> {
                val target = tab.refs.target(step.ref) ?: return gone(step.ref)
                webViewTab.type(target, step.text) ?: gone(step.ref)
            }

            is Step.Select -> {
                val target = tab.refs.target(step.ref) ?: return gone(step.ref)
                webViewTab.select(target, step.option) ?: gone(step.ref)
            }

            is Step.Press -> {
                // The key is matched to a Key entry by name, ignoring case, so the step may write
                // it in any case.
                val key = Key.entries.firstOrNull { it.name.equals(step.key, ignoreCase = true) }

                // An unknown key fails with every entry's name listed, so the agent can pick a
                // valid one on its next try.
                key?.let { webViewTab.key(it) }
                    ?: Outcome.Failed(
                        "unknown key ${step.key}; use one of ${Key.entries.joinToString { it.name }}",
                    )
            }

            is Step.ScrollPage -> webViewTab.bridge.scroll(step.down, false)

            is Step.Answer -> {
                // Whether a dialog is open is read from the tab state at the moment the step runs.
                val dialog = tab.state.value.dialog

                if (dialog == null) {
                    Outcome.Failed("no dialog is open")
                } else {
                    // Ok is reported as soon as the answer has been handed to the WebView.
                    webViewTab.answerDialog(step.text, step.accept)
                    Outcome.Ok
                }
            }

            Step.Back -> {
                // step(-1) moves one entry back in history and returns false when there is none.
                if (webViewTab.step(-1)) {
                    Outcome.Ok
                } else {
                    Outcome.Failed("there is no page to go back to")
                }
            }
        }
    }

    /**
     * Everything the agent should know about the tab, assigning a ref to each thing it can act on.
     *
     * Every frame is included; each one after the first follows a "-- frame" line.
     */
    private suspend fun snapshot(tab: Tab, webViewTab: WebViewTab): Look {
        // The state is read once, so every header fact reflects the same moment.
        val state = tab.state.value
        val facts = buildList {
            add("Tab ${tab.id}: ${state.title.ifBlank { "(untitled)" }}")
            add(state.url)

            // Only Shield.Failed adds a line. The continued flag decides between saying the user
            // chose to see the page and saying it is blocked.
            when (val shield = state.shield) {
                is Shield.Failed -> add(
                    if (shield.continued) {
                        "The page failed the security check (${shield.reason});" +
                            " the user chose to see it anyway." +
                            " Fill and sign-in are off on it."
                    } else {
                        "Blocked: the page failed the security check (${shield.reason})." +
                            " Don't act on it."
                    },
                )
                else -> Unit
            }

            state.dialog?.let { dialog ->
                val kind = dialog.kind.name.lowercase()
                // Only the first 500 characters of the dialog message are shown.
                add("Dialog ($kind): \"${dialog.message.take(500)}\". Answer it with a dialog step.")
            }

            tab.facts.forEach { add("Fact: $it") }
        }

        // While a dialog is up, the last look stands in for the page.
        if (state.dialog != null && tab.lastLook.isNotEmpty()) {
            // The stored lines are returned without reading frames, so refs stay as they were.
            return Look(facts, tab.lastLook)
        }

        // The first frame is the top page; each later frame's lines follow a marker line giving
        // its url.
        val frames = webViewTab.snapshot()
        val refs = tab.refs

        val lines = buildList {
            frames.forEachIndexed { index, frame ->
                if (index > 0) add("-- frame ${frame.url}")

                for (node in frame.nodes) {
                    add(
                        if (node.id != null) {
                            val built = buildString {
                                append('[')
                                // An element keeps the ref it was first given.
                                val target = Target(frame.frame, node.id, node.role, node.name)
                                // getOrPut reuses the ref of an equal Target, which needs the same
                                // id, frame, role and name; a change to the name or role produces
                                // a new ref. A new ref takes refs.next, so with next at 5 it
                                // becomes e5 and next becomes 6. Each new ref is also stored in
                                // targets so that perform can resolve it.
                                append(
                                    refs.byElement.getOrPut(target) {
                                        "e${refs.next++}".also { refs.targets[it] = target }
                                    },
                                )
                                append("] ")
                                append(node.role)
                                append(" \"")
                                append(node.name)
                                append('"')

                                // For example, a password field shows only as "(filled)", while a
                                // checkbox line reads like: [e5] checkbox "Remember me"
                                // (unchecked).
                                if (node.secret) {
                                    // A secret's value is never shown, only whether it is filled.
                                    if (node.filled) {
                                        append(" (filled)")
                                    }
                                } else if (!node.value.isNullOrEmpty()) {
                                    append(" = \"")
                                    append(node.value)
                                    append('"')
                                }

                                node.checked?.let { append(if (it) " (checked)" else " (unchecked)") }

                                if (node.disabled) {
                                    append(" (disabled)")
                                }
                            }
                            built
                        } else if (node.role == "heading") {
                            ("#".repeat((node.level ?: 2).coerceIn(1, 6))) + " " + node.name
                        } else {
                            // Nodes with no id cannot be acted on and are shown as their plain
                            // name.
                            node.name
                        },
                    )
                }
            }
        }

        return Look(facts, lines)
    }

    /**
     * Run a batch of steps on [tab] and report what it changed. Batches on the same tab run one at a
     * time — see [acting].
     */
    suspend fun act(tab: String, steps: List<Step>): Acted = acting.getOrPut(tab) { Mutex() }.withLock {
        actNow(tab, steps)
    }

    /**
     * Stops at the first step that fails, navigates or opens a dialog, then looks at the page: on the
     * same page only what changed is shown.
     */
    private suspend fun actNow(id: String, steps: List<Step>): Acted = use(find(id)) { tab, webViewTab ->
        val before = tab.lastLook
        // The document count before anything runs, to tell afterwards whether the batch left the page.
        val documents = tab.documents
        // done counts the steps that succeeded; stopped stays null only if every step ran without
        // a stop condition.
        var done = 0
        var stopped: String? = null

        for (step in steps) {
            // A page that failed the security check is for the user to decide on.
            if (tab.current.value.shield.warns) {
                stopped = "the page failed the security check; the user must decide"
                break
            }

            // Answer steps are still allowed while a dialog is open, so the batch can answer the
            // dialog.
            if (tab.state.value.dialog != null && step !is Step.Answer) {
                stopped = "a dialog is open: answer it first"
                break
            }

            val outcome = perform(tab, webViewTab, step)

            if (outcome is Outcome.Failed) {
                // done + 1 is the 1-based position of the failing step.
                stopped = "step ${done + 1} failed: ${outcome.reason}"
                break
            }

            done++

            settle(tab, firstDocument = false)

            // tab.documents changes whenever a new document arrives, so any difference from the
            // count taken at the start of the batch means the page was left.
            if (tab.documents != documents) {
                stopped = "the page navigated"
                break
            }

            if (tab.state.value.dialog != null) {
                stopped = "a dialog opened"
                break
            }
        }

        // A look is taken even when no step ran, so the agent always sees the current page.
        val look = snapshot(tab, webViewTab)
        val changed = tab.documents != documents
        val rendered = when {
            // After navigation the whole new page is rendered, because a diff against the old page
            // would mean nothing.
            changed -> render(look, previous = null, lookCap)
            before.isNotEmpty() -> {
                // The lines are compared as sets. If the look was A, B and is now A, C, the diff
                // gives "+ C" then "- B". Lines that only moved, and frame marker lines, are not
                // reported.
                val old = before.toSet()
                val now = look.lines.toSet()
                val diff = buildList {
                    look.lines.filter { it !in old && !it.startsWith("-- frame") }
                        .forEach { add("+ $it") }
                    before.filter { it !in now && !it.startsWith("-- frame") }
                        .forEach { add("- $it") }
                }

                // The diff is cut to lookCap, and if anything is cut the agent is told to look
                // again for the rest.
                fit(look.header, diff.ifEmpty { listOf("No visible change.") }, lookCap, "look again for the rest")
            }
            else -> render(look, previous = null, lookCap)
        }

        // This look becomes the base for the next diff, and it stands in for the page while a
        // dialog is open.
        tab.lastLook = look.lines

        Acted(done, stopped, rendered)
    }

    /**
     * Type [text] into [ref], but only if the page still shows that field as [label]. Returns why it
     * failed, or null.
     */
    suspend fun enter(tab: String, ref: String, label: String, text: String): String? =
        acting.getOrPut(tab) { Mutex() }.withLock {
            // The lock is taken here and actNow is called directly. Calling act would try to take
            // the same Mutex again, and since Mutex is not reentrant it would suspend forever.
            val found = find(tab)
            // This fresh snapshot assigns refs for the current page but does not touch lastLook.
            val current = use(found) { _, webViewTab ->
                snapshot(found, webViewTab).lines
            }

            // label must equal the field text exactly. For a line [e4] textbox "Email" = "x", that
            // text is textbox "Email", minus anything matched by states.
            if (fieldIn(ref, current) != label) {
                return@withLock "the page no longer shows that field"
            }

            val done = actNow(tab, listOf(Step.Type(ref, text)))

            // done == 1 means the single Type step went through. Otherwise the stop reason is
            // returned, or a fallback message when there is none.
            if (done.done == 1) null else done.stopped ?: "it didn't go in"
        }

    fun find(tab: String): Tab = browser.tab(tab) ?: throw BrowserToolException("No tab $tab is open.")

    /**
     * Open another tab at [url] — or point [from], when given, at it instead. A new tab goes to
     * [url]'s address, or to [url] itself when it has none.
     */
    suspend fun open(url: String, from: String?): Opened {
        // Given from, that existing tab is reused. Otherwise a new background tab is added at the
        // address, in the session's current private mode.
        val tab = if (from != null) {
            find(from)
        } else {
            // When addressOf returns null, url is used as it is.
            val address = addressOf(url) ?: url

            browser.add(Opener.Agent, address, private = browser.privateSession.value, show = false)
                .also { browser.live(it) }
        }

        browser.working(tab) { webViewTab ->
            // Only a reused tab needs loading here; a new tab was created at the address already.
            if (from != null) {
                webViewTab.load(addressOf(url) ?: url)
            }

            // Wait for the new document to load before it is looked at.
            settle(tab, firstDocument = true)
        }

        val id = tab.id

        // The tab is looked up again by id before the first full look is rendered.
        return Opened(id, use(find(id)) { page, webViewTab -> render(snapshot(page, webViewTab), previous = null, lookCap) })
    }

    /** A full look at tab [id], every row with its ref, as [open] renders it. */
    suspend fun screen(id: String): String = use(find(id)) { page, webViewTab -> render(snapshot(page, webViewTab), previous = null, lookCap) }

    /** Run [block] against the tab and its WebView through [Browser.working]. */
    suspend fun <T> use(tab: Tab, block: suspend (Tab, WebViewTab) -> T) = browser.working(tab) {
        block(tab, it)
    }

    /**
     * Give a step time to take effect, then wait — at most [loadTimeout] — for the page to finish
     * loading, and with [firstDocument] for a new document as well.
     */
    suspend fun settle(tab: Tab, firstDocument: Boolean) {
        // The count is taken before the delay, so a document that arrives during the delay still
        // counts as new.
        val document = tab.documents

        delay(settle)

        withTimeoutOrNull(loadTimeout) {
            // The loop polls every 100 ms until progress reaches 100 and, with firstDocument,
            // until the document count has changed. At loadTimeout it stops without raising an
            // error.
            while (tab.state.value.let { it.progress < 100 || (firstDocument && tab.documents == document) }) {
                delay(100)
            }
        }
    }

    /** The page's text, at most [readCap] characters of it from [from] on. */
    suspend fun read(id: String, from: Int): Read = use(find(id)) { tab, webViewTab ->
        withTimeoutOrNull(loadTimeout) {
            // Waits, for at most loadTimeout, for loading to finish before the page is read.
            while (tab.current.value.progress < 100) {
                delay(100)
            }
        }

        drawn(webViewTab)

        // Blank paragraphs are dropped and the rest are joined with a blank line between them.
        val whole = webViewTab.text().filter { it.isNotBlank() }.joinToString("\n\n")

        // For text 45,000 long: from 0 gives 0–20,000 with next 20,000; from 40,000 gives the last
        // 5,000 with next null; from -5 starts at 0; from 99,999 gives empty text with next null.
        val start = from.coerceIn(0, whole.length)
        val end = minOf(whole.length, start + readCap)

        Read(
            text = whole.substring(start, end),
            // Where the next chunk starts, or nothing if that was all of it.
            next = if (end < whole.length) end else null,
        )
    }

    /** Wait, between 1 and 60 [seconds], until the page shows [text], then look at it. */
    suspend fun wait(id: String, seconds: Int, text: String): Waited = use(find(id)) { tab, webViewTab ->
        val found = withTimeoutOrNull(seconds.coerceIn(1, 60).seconds) {
            // Every frame's node names are checked for text, ignoring case, every 300 ms. The
            // seconds are clamped, so 0 becomes 1 and 120 becomes 60.
            while (webViewTab.snapshot().none { frame -> frame.nodes.any { it.name.contains(text, ignoreCase = true) } }) {
                delay(300)
            }

            true
        } ?: false

        // The look is taken whether or not the text was found, and it becomes the base for the
        // next act.
        val look = snapshot(tab, webViewTab)
        tab.lastLook = look.lines

        Waited(
            found = found,
            look = render(look, previous = null, lookCap),
        )
    }

    /** A full look at the page, which becomes the base for the next act. */
    suspend fun look(id: String): String = use(find(id)) { tab, webViewTab ->
        val look = snapshot(tab, webViewTab)
        tab.lastLook = look.lines
        render(look, previous = null, lookCap)
    }

    /** The page's pictures. */
    suspend fun pictures(id: String) = use(find(id)) { _, webViewTab -> webViewTab.pictures() }

    /** [look]'s header and lines, leaving out the lines of [previous], cut to [cap] characters. */
    private fun render(look: Look, previous: List<String>?, cap: Int): String =
        fit(look.header, previous?.let { shown -> look.lines.filter { it !in shown } } ?: look.lines, cap, "read or scroll for the rest")

    /**
     * The [header] and then as many whole [lines] as fit in [cap] characters; when lines are left
     * out, a last line says so and tells the agent to [more].
     */
    private fun fit(header: List<String>, lines: List<String>, cap: Int, more: String): String = buildString {
        header.forEach { append(it).append('\n') }
        for ((index, line) in lines.withIndex()) {
            // The note about the cut lines needs room too, so a line is taken only when some stays.
            if (length + line.length + 1 > cap - 80) {
                append("(${lines.size - index} more lines; $more)")
                return@buildString
            }
            append(line).append('\n')
        }
    }.trimEnd()

    companion object {
        /** The state marks a look puts after a field's name, such as " (checked)". */
        private val states = Regex(""" \((filled|checked|unchecked|disabled)\)""")

        /**
         * The name of the field [ref] was given in a rendered look, or null if the look does not show
         * it. A line carries more than the name — a ref, a role, a value, a flag or two — and only
         * the name is being compared, so everything else is parsed away rather than matched around.
         */
        private fun fieldIn(ref: String, look: List<String>): String? {
            // The ref is matched together with its closing "] ", so e1 does not pick up the line
            // for e12.
            val line = look.firstOrNull { it.startsWith("[$ref] ") } ?: return null

            return line.substringAfter("] ")
                .substringBefore(" = \"")
                .replace(states, "")
        }
    }
}

/** A failed check the user has not chosen to continue past: the agent leaves such a page alone. */
private val Shield.warns: Boolean
    get() = this is Shield.Failed && !continued
