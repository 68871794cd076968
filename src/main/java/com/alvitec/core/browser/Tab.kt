/*
 * Holds one browser tab's state in a `MutableStateFlow`, exposes it read-only as `state`, and
 * keeps the engine view while the tab is attached. `attach` stores the view and starts a collector
 * on `env.scope` that passes each engine event to `observe`. `detach` cancels that collector,
 * drops the view and resets the per-view fields. Actions such as zoom, desktop mode, find, load,
 * press and reload change the state and then act on the view returned by `env.live(this)`. Every
 * timeline record for a private tab carries only a private flag in place of the url, query or
 * name.
 */
package com.alvitec.core.browser

import com.alvitec.app.WiringCollector
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.controls
import com.alvitec.app.browser.original
import com.alvitec.app.browser.tap
import com.alvitec.core.security.Shield
import com.alvitec.core.system.Qa
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One browser tab: its observable [state] and the engine view attached while it is shown. */
class Tab(
    val id: String,
    opener: Opener,
    isPrivate: Boolean,
    fromApp: Boolean,
    initial: TabState,
    startFrom: Scroll?,
    internal val env: Browser,
) {
    /** Why this tab opened. */
    val opener: Opener = opener

    /** Opened from the app rather than from inside a page. */
    val fromApp: Boolean = fromApp

    /** A private tab never writes to the database and keeps its urls and queries out of the timeline. */
    val `private`: Boolean = isPrivate

    /** The live engine view while this tab is attached; null otherwise. */
    var engine: WebViewTab? = null

    /** The collector started by [attach]; cancelled on [detach]. */
    var events: Job? = null

    /**
     * The only writable copy of the tab state; each change goes through `update`, whose
     * compare-and-set retry keeps concurrent copies from losing each other's fields.
     */
    val current = MutableStateFlow(initial)
    /**
     * Read-only view for observers; writes must go through `current`.
     */
    val state = current.asStateFlow()

    /** Where to put the scroll the next time the page loads. */
    var pendingScroll: Scroll? = startFrom

    val refs: Refs = Refs()

    /** The lines of the last look an agent took at this page, the base of the next diff. */
    var lastLook: List<String> = emptyList()

    /** Facts noticed on this page, oldest first; only the latest 20 are kept. */
    val facts: ArrayDeque<String> = ArrayDeque()

    /**
     * Appends a fact and trims from the front, so adding a 21st fact drops the oldest one.
     */
    internal fun fact(fact: String) {
        facts.addLast(fact)
        while (facts.size > 20) {
            facts.removeFirst()
        }
    }

    /** Document id that was last loaded; -1 while none. */
    var loadedDocument: Int = -1

    /** Document id whose load last failed; -1 while none. */
    var failedDocument: Int = -1

    var missing: String? = null

    /** Cleared, together with [guessLanded], by [load]. */
    var guessed: String? = null

    var guessLanded: Boolean = false

    /** Document id that was last checked; -1 while none. */
    var checkedDocument: Int = -1

    /** Shield verdicts the user chose to continue past, keyed by site; these override a fresh check. */
    val continued: MutableMap<String, Shield.Failed> = mutableMapOf()

    var lastUsed: Long = 0L

    var earlier: List<PageRef> = emptyList()

    var flagged: String? = null

    var busy: Int = 0

    var notFound: Boolean = false

    /**
     * `TabShieldCheck` compares this counter with the value it was created with and drops its
     * verdict when the two differ.
     */
    internal var documents: Int = 0

    var openedBy: String? = null

    /**
     * Changes only the collapsed flag and leaves every other field of the state as it was.
     */
    fun collapse(collapsed: Boolean) = current.update { it.copy(collapsed = collapsed) }

    /** Names of the page's visible, non-secret controls, each cut to at most about 150 characters at a
     *  word boundary, without duplicates, at most 40. Empty while no engine is attached. */
    suspend fun controlNames(): List<String> {
        // Returns early without calling `env.live`, so reading control names never touches a
        // detached tab.
        val view = engine ?: return emptyList()
        // Flattens all frames, keeps named nodes that have an id, are not secret and are on a
        // layer or seen, and orders them top to bottom by `y`; `toSet` removes duplicates while
        // keeping that order, then the first 40 are kept.
        return view.controls()
            .flatMap { frame -> frame.nodes }
            .filter { node -> node.id != null && !node.secret && (node.layer || node.seen) && node.name.isNotBlank() }
            .sortedBy { node -> node.y }
            .map { node ->
                val full = node.text ?: node.name
                // Cutting example: for a 200-character label, the first 151 characters are taken
                // and cut at their last space, so a space at index 150 still keeps all 150
                // characters before it.
                if (full.length <= 150) return@map full
                val window = full.take(151)
                val cut = window.lastIndexOf(' ')
                // With no space at all, the whole 151-character window is kept.
                val clean = if (cut == -1) window else window.substring(0, cut)
                // A label whose only space in the window is at index 0 would come out empty, so it
                // falls back to its first 150 characters.
                clean.ifEmpty { full.take(150) }
            }
            .toSet().toList().take(40)
    }

    /** The wiring's collector of this tab's engine events, which updates the tab from each. */
    private val observer by lazy { WiringCollector(3).also { it.target = this } }

    /** Passes one engine event to [observer]. */
    private suspend fun observe(event: EngineEvent) = observer.emit(event)

    /** Binds a freshly attached engine to this tab and applies the tab's zoom to it when it isn't 100. */
    internal fun attach(view: WebViewTab) {
        engine = view
        // A new view starts with no scroll, media or find result, whatever the previous view had.
        current.update { it.copy(live = true, media = false, found = null) }
        events = env.scope.launch { view.events.collect(::observe) }
        if (current.value.zoom != 100) view.view.settings.textZoom = current.value.zoom
    }

    /** Answers the page's open dialog: accepted with [input] for a prompt, or cancelled. */
    fun answer(accept: Boolean, input: String?) {
        engine?.answerDialog(input, accept)
    }

    /** Takes [url] as the page to show: find closes, and an address other than the current one loads. */
    fun ready(url: String) {
        clearFind()
        if (url != current.value.url) load(url)
    }

    /**
     * Keeps this shown tab's engine running: a tab without a live view gets one back, and a live
     * one is held awake. The page's [height] only makes a new size call again.
     */
    fun keepLive(live: Boolean, @Suppress("UNUSED_PARAMETER") height: Int) {
        if (live) env.awake(this) else env.live(this)
    }

    /** Drops the engine view; the tab keeps its zoom. */
    internal fun detach() {
        // Cancelling before clearing `engine` stops events from the old view reaching `observe`
        // once the tab is detached.
        events?.cancel()
        events = null
        engine = null
        // Read before the update clears it, so `env.mediaChanged` is called only when media was
        // marked on this tab.
        val media = current.value.media
        current.update { it.copy(live = false, progress = 100, media = false, found = null, dialog = null) }
        if (media) env.mediaChanged()
    }

    /** Sets this tab's text zoom, clamped to 50–300, and applies it to the live engine view, if any. */
    fun zoom(percent: Int) {
        // For example, 400 becomes 300 and 20 becomes 50.
        val next = percent.coerceIn(50, 300)
        current.update { it.copy(zoom = next) }
        engine?.let { it.view.settings.textZoom = next }
    }

    /** Switches this tab between the mobile and the desktop site. A repeat is a no-op; otherwise the
     *  choice is stored for a non-private tab and the live engine re-identifies itself and reloads. */
    fun desktop(on: Boolean) {
        if (current.value.desktop == on) return
        current.update { it.copy(desktop = on) }
        if (!`private`) env.pages.desktop(id, on)
        // The engine re-identifies itself before the reload, so the reloaded page is fetched with
        // the new choice.
        val live = env.live(this)
        live.identify(on)
        live.view.reload()
    }

    /** Highlights [query] on the page; an empty query clears the matches. */
    fun find(query: String) {
        if (query.isNotEmpty()) {
            val timeline = Qa.timeline
            // Only non-empty queries are recorded.
            if (timeline.on) timeline.record("page.find", buildJsonObject { put("tab", id); if (`private`) put("private", JsonPrimitive(true)) else put("query", query) }, false)
        }
        // The find result is reset only when clearing; a new query leaves it for the engine's
        // results to replace.
        if (query.isEmpty()) current.update { it.copy(found = null) }
        val view = env.live(this).view
        if (query.isEmpty()) view.clearMatches() else view.findAllAsync(query)
    }

    /**
     * Clears only `missed`.
     */
    fun forgetMissed() = current.update { it.copy(missed = null) }

    /** Clears `missed`, as [forgetMissed] does. */
    fun clearMissed() = forgetMissed()

    /** Clears the find matches. */
    fun clearFind() = find("")

    /** Whether the page has an entry to go back to. */
    fun canGoBack(): Boolean = current.value.canBack

    /** Goes one entry back in the page's history; false when there is none. */
    fun goBack(): Boolean = env.live(this).step(-1)

    /** Stops loading the page; a tab without an engine loads nothing. */
    fun stop() {
        engine?.view?.stopLoading()
    }

    /**
     * Resets the guess fields, records the load, marks progress as 0 and only then hands the
     * address to the view.
     */
    fun load(address: String) {
        guessed = null
        guessLanded = false
        val view = env.live(this)
        val timeline = Qa.timeline
        if (timeline.on) timeline.record("page.load", buildJsonObject { put("tab", id); if (`private`) put("private", JsonPrimitive(true)) else put("url", address) }, false)
        loading()
        view.load(address)
    }

    /**
     * Progress 0 marks a load as started; `detach` sets it back to 100.
     */
    internal fun loading() = current.update { it.copy(progress = 0) }

    /** Presses the control on this tab's page that best matches [name]. With [linksOnly] only links
     *  are considered and a link with an address is loaded instead of tapped. Refused when the frame
     *  holding the match has a secret field. */
    suspend fun press(name: String, linksOnly: Boolean = false): Pressed {
        val view = env.live(this)
        val frames = view.controls()
        val (target, refused) = pressTarget(frames, name, linksOnly)
        // A refusal is checked before a missing target, so a refused frame never reports Missing.
        if (refused) return Pressed.Refused
        if (target == null) return Pressed.Missing
        val timeline = Qa.timeline
        if (timeline.on) timeline.record("page.press", buildJsonObject { put("tab", id); if (`private`) put("private", JsonPrimitive(true)) else put("name", target.name.take(80)) }, false)
        // Looks up the target again in the same read by frame and id to prefer its text over its
        // name.
        val pressedText = frames.find { it.frame == target.frame }?.nodes?.find { it.id == target.id }?.text ?: target.name
        val link = frames.find { it.frame == target.frame }?.nodes?.find { it.id == target.id }?.href
        if (linksOnly && link != null) { load(link); return Pressed.Done(pressedText) }
        val outcome = view.tap(target)
        // Only a Failed outcome maps to Failed; every other outcome counts as Done.
        return if (outcome is Outcome.Failed) Pressed.Failed(outcome.reason) else Pressed.Done(pressedText)
    }

    /** Puts the page's original text back in place of its translation; a tab without an engine
     *  shows the original already. */
    suspend fun showOriginal() {
        val view = engine ?: return
        WebViewTab.main { view.original() }
    }

    /** Reloads the page, switching to its secure address first when that differs. */
    fun reload() {
        val tab = env.live(this)
        val view = tab.view
        val url = view.url
        // When the secure address differs, it is loaded in place of a reload and the method
        // returns early; a null url skips this step.
        if (url != null && tab.secure(url) != url) {
            view.loadUrl(tab.secure(url))
            return
        }
        val lastTry = tab.lastTry
        // The last attempt becomes the current one again only when it was made for this same url.
        if (lastTry != null && lastTry.first == url) {
            tab.trying = lastTry
        }
        tab.chain.loaded()
        view.reload()
    }

    companion object {
        /** The host of [url] without scheme, path, query or a leading `www.`, lowercased. */
        @JvmStatic
        fun host(url: String): String =
            url.substringAfter("://", url).substringBefore('/').substringBefore('?').removePrefix("www.").lowercase(Locale.ROOT)
    }
}
