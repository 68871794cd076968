/*
 * Routes values from several flows to the object held in target, and classId, fixed at
 * construction, picks how each value is cast and applied. Kind 0 re-posts quieted task notices,
 * kind 1 prunes page pictures and reloads them, kind 2 switches a timeline, and kind 4 resets
 * translation state when a user-opened tab arrives. Kinds 5 and up act on the wiring: 5 reindexes
 * the vault, 6 flushes feedback and checks for an update when the credential changes, 7 surfaces
 * task needs (telling new ones by a notice), 8 flushes feedback when back online, 9 stores the mute setting, and any higher kind
 * hands heard speech on. Kind 3 passes engine events to
 * onEngineEvent, which updates one tab's fields and its current page state and then calls into the
 * tab's env. The tab's documents counter acts as a generation number, and failedDocument,
 * loadedDocument and checkedDocument are compared against it so each outcome happens once per
 * document.
 */
package com.alvitec.app

import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.ui.PagePictures
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.LoadFailure
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.PageRef
import com.alvitec.core.browser.Tab
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.allows
import com.alvitec.core.security.Shield
import com.alvitec.core.system.Qa
import com.alvitec.core.system.QaTimeline
import com.alvitec.core.system.qaName
import com.alvitec.core.translate.Translator
import com.alvitec.core.translate.Translator.Session
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.launch
import com.alvitec.core.shell.TaskLine
import com.alvitec.core.voice.Heard
import com.alvitec.core.voice.VoiceState
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Collector that hands every emitted value to [target]; [classId] picks which kind of target it serves.
 */
class WiringCollector(private val classId: Int) : FlowCollector<Any?> {
    /**
     * The object every branch casts and works on: a TaskNotices for 0, PagePictures for 1,
     * QaTimeline for 2, Tab for 3 and Translator for any other classId. It must be assigned before
     * the first emit, because every branch casts it without a null check.
     */
    var target: Any? = null

    /** The wiring that kinds 5 and up read; it must be assigned before their first emission. */
    lateinit var wiring: Wiring

    /**
     * The branch depends only on classId, so one instance always treats its values the same way. A
     * value or target of the wrong type throws ClassCastException at the cast.
     */
    override suspend fun emit(value: Any?) {
        when (this.classId) {
            0 -> {
                // A null value means no task is in the foreground, and that releases every quieted
                // notice below.
                val foreground = value as String?
                val notices = this.target as TaskNotices
                // Holding the lock on notices keeps looking and quiet consistent with any other
                // code that also synchronizes on the same object.
                synchronized(notices) {
                    notices.looking = foreground
                    // The filter builds a separate list first, so entries can be removed from
                    // quiet without iterating its live values. Example: if quiet holds notices for
                    // tasks a and b and the foreground becomes a, only b's notice is posted; with
                    // null, both are posted.
                    val deferred = notices.quiet.values.filter { foreground == null || it.task != foreground }
                    for (need in deferred) {
                        notices.quiet.remove(need.id)
                        // Each notice is removed from quiet before it is posted, so it leaves the
                        // deferred set exactly once.
                        notices.post(need)
                    }
                    Unit
                }
            }

            1 -> {
                val foreground2 = value as Set<String>
                val pictures = this.target as PagePictures
                // The new open set is stored on pictures before the stored shots are pruned to
                // match it.
                pictures.open = foreground2
                val flow = pictures.shots as MutableStateFlow<Map<String, Any?>>
                // Compare-and-set retry: build the pruned map from a snapshot and swap it in only
                // if no other writer changed the flow in between; otherwise rebuild it. Example:
                // shots {a, b, c} with open {a, c} becomes {a, c}.
                while (true) {
                    val expect = flow.value
                    val kept = (expect as Map<*, *>).entries
                        .filter { foreground2.contains(it.key as String) }
                        .associate { it.key as String to it.value }
                    if (flow.compareAndSet(expect, kept)) {
                        break
                    }
                }
                val scope = pictures.scope as kotlinx.coroutines.CoroutineScope
                // Loading runs in pictures.scope on the IO dispatcher, so emit returns without
                // waiting for the pictures.
                scope.launch(Dispatchers.IO) {
                    loadPictures(pictures, foreground2)
                }
            }

            2 -> {
                val settled = value as Boolean
                val tv = this.target as QaTimeline
                tv.switch(settled)
            }

            3 -> onEngineEvent(value as EngineEvent)
            4 -> {
                val it = value as Tab
                val tr = this.target as Translator
                val settled2 = tr.sessions as MutableMap<String, Session>
                // Only tabs whose opener is User trigger the cleanup; any other tab value is
                // ignored.
                if (it.opener == Opener.User) {
                    val open = (tr.browser.tabs.value as Iterable<Tab>).map { it.id }.toSet()
                    // The stale keys are copied into a list before removal so the map is not
                    // changed while it is being iterated. Each removed session has its job
                    // cancelled.
                    for (id in settled2.keys.filter { !open.contains(it) }) {
                        val stale = settled2.remove(id)
                        if (stale != null) {
                            stale.job?.cancel(null)
                        }
                    }
                    // Parked entries for tabs the browser no longer lists are dropped in place
                    // through the keys view.
                    tr.parked.keys.retainAll(open)
                    val flow2 = tr.detected
                    // This tab's id is taken out of detected with the same compare-and-set retry
                    // as above, so a concurrent update is never overwritten.
                    while (true) {
                        val expected = flow2.value
                        val stripped = expected - it.id
                        if (flow2.compareAndSet(expected, stripped)) {
                            break
                        }
                    }
                    // The generation is read now, so pump receives the documents count as it was
                    // when the tab arrived.
                    val generation = it.documents
                    tr.scope.launch {
                        pump(it, tr, generation)
                    }
                }
            }
            // Each emission reindexes the vault on the IO dispatcher.
            5 -> withContext(Dispatchers.IO, WiringWork(wiring, 1))
            6 -> flushThenCheckUpdate()
            7 -> {
                val taskWork = wiring.taskWork
                val shownTab = wiring.browser.shown.value?.id
                val surfaced = taskWork.surfaced
                // A line's need is surfaced once, and only while its tab (if any) is the one shown.
                for (line in value as List<TaskLine>) {
                    val needs = line.needs ?: continue
                    // A new need is told by a notice, which waits while its task's sheet shows.
                    taskWork.needs.open(line.id)?.let(wiring.taskNotices::post)
                    val tab = line.tab
                    // && binds tighter than ||, so a line is skipped when it belongs to another
                    // tab, or when surfaced already holds this same need. A changed need surfaces
                    // again.
                    if (tab != null && tab != shownTab || surfaced[line.id] == needs) continue
                    surfaced[line.id] = needs
                    // Several lines can surface in one emission; the last one written stays shown.
                    taskWork.shown.value = line.id
                }
            }
            // A false emission does nothing.
            8 -> if (value as Boolean) wiring.feedback.flush()
            // Only Muted stores true; every other state stores false.
            9 -> wiring.voicePrefs.edit()
                    .putBoolean("muted", (value as VoiceState) == VoiceState.Muted).apply()
            // Heard speech goes to an open voice search, else to the shell.
            else -> {
                val heard = wiring.heard
                val txt = (value as Heard).text
                val search = heard.search
                if (search != null) {
                    val timeline = Qa.timeline
                    // Only a hidden flag is recorded, never the heard text.
                    if (timeline.on) {
                        timeline.record(
                            "heard",
                            buildJsonObject { put("hidden", JsonPrimitive(true)) },
                            false,
                        )
                    }
                    search(txt)
                } else {
                    // A waiting feedback prompt takes the words first, then a direct command, else they go
                    // out as a request.
                    if (heard.feedback(txt) == null && heard.direct(txt) != true) heard.request(txt)
                }
            }
        }
    }

    /**
     * Pending feedback is flushed before the update check runs.
     */
    suspend fun flushThenCheckUpdate() {
        val w = wiring
        w.feedback.flush()
        UpdateWorker.checkAndNotify(w, false)
    }

    /**
     * Detects the language of the page that loaded in [tab], unless another document replaced it
     * since [generation] was read: a late answer would be filed under the newer page.
     */
    private suspend fun pump(tab: Tab, tr: Translator, generation: Int) {
        if (tab.documents == generation) tr.detect(tab)
    }

    /**
     * Each branch matches one event type, does its work and returns. Every change to tab.current
     * uses the same loop: read the value, build a copy and retry until compareAndSet succeeds, so
     * field updates from other writers are not lost.
     */
    private fun onEngineEvent(event: EngineEvent) {
        val tab = this.target as Tab
        if (event is EngineEvent.Document) {
            val before = tab.current.value
            // The page being left goes into earlier only if it had a url, differs from the new one
            // and its document did not fail. takeLast(5) keeps the newest five; with five entries
            // already, adding one drops the oldest.
            if (before.url.isNotBlank() && before.url != event.url && tab.failedDocument != tab.documents) {
                tab.earlier = (tab.earlier + arrayOf(PageRef(before.url, before.title))).takeLast(5)
            }
            // Bumping documents starts a new generation. The failed, loaded and checked markers no
            // longer match it, so failure, load and security handling can run again for the new
            // document.
            tab.documents += 1
            // Element refs, the last look and facts belong to the previous document, so they are
            // emptied here.
            tab.refs.byElement.clear()
            tab.refs.targets.clear()
            tab.lastLook = emptyList()
            tab.facts.clear()
            val suggestion = tab.guessed
            // A guessed address survives only while its host matches the host of the new url.
            if ((if (suggestion != null) Tab.host(suggestion) else null) != Tab.host(event.url)) {
                tab.guessed = null
            }
            if (tab.guessLanded) {
                tab.guessLanded = false
            }
            // notFound becomes true only when a Missing event named exactly this url. missing is
            // then cleared so it applies to a single Document.
            tab.notFound = tab.missing == event.url
            tab.missing = null
            val flow = tab.current
            while (true) {
                val expect = flow.value
                val current = expect
                // The shield is None when the url has no site. Otherwise it is the shield the user
                // continued with for that site, or a fresh initial one from security.
                val site = tab.env.site(event.url)
                val shield = if (site == null) Shield.None else tab.continued[site] ?: tab.env.security.initial(site)
                // Per-document fields are reset, and the title stays empty until a Title event
                // arrives.
                val next = current.copy(
                    url = event.url,
                    title = "",
                    shield = shield,
                    found = null,
                    asks = emptySet(),
                    focus = null,
                    failed = null,
                    missed = null
                )
                if (flow.compareAndSet(expect, next)) {
                    break
                }
            }
            val timeline = Qa.timeline
            if (timeline.on) {
                val payload = buildJsonObject {
                    put("tab", tab.id)
                    // For private tabs only the tab id and a private flag are recorded, never the
                    // url or the shield.
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                        put("shield", tab.current.value.shield.qaName())
                    }
                }
                timeline.record("page.document", payload, false)
            }
            tab.env.visited(tab, event.url)
            return
        }
        // Unlike Document, only the url changes here. documents is not bumped, so facts, refs and
        // the per-document markers are kept.
        if (event is EngineEvent.Address) {
            val flow2 = tab.current
            while (true) {
                val expect = flow2.value
                val next = expect.copy(url = event.url)
                if (flow2.compareAndSet(expect, next)) {
                    break
                }
            }
            tab.env.visited(tab, event.url)
            return
        }
        if (event is EngineEvent.Title) {
            val flow3 = tab.current
            while (true) {
                val expect = flow3.value
                val current = expect
                val next = current.copy(title = event.title)
                if (flow3.compareAndSet(expect, next)) {
                    break
                }
            }
            // The title is stored only while the current document has not been marked failed.
            if (tab.failedDocument != tab.documents) {
                val env = tab.env
                val title = event.title
                val pgs = env.pages
                val tabId = tab.id
                if (!tab.private) {
                    val url = tab.state.value.url
                    // The address is recorded for every non-private tab, but visit titles and
                    // indexing happen only for tabs the user opened.
                    pgs.address(tabId, url, title)
                    if (tab.opener == Opener.User) {
                        // Titles the newest visit of this page at this url.
                        pgs.q.setLatestVisitTitle(title, tabId, url)
                        if (!title.isBlank()) {
                            // Fills in visits of this url that have no title yet.
                            pgs.q.fillVisitTitles(title, url)
                        }
                        // The result is null when no visit row exists for this tab and url, and
                        // then nothing is indexed.
                        val visit = pgs.q.lastVisitOf(tabId, url).executeAsOneOrNull()
                        if (visit != null) {
                            pgs.indexVisit(tabId, url, visit.site, title, visit.at, false)
                            val indexinterval = pgs.changes
                            // The counter in changes is raised by one for each indexed visit,
                            // which gives collectors of that flow a new value.
                            indexinterval.value = indexinterval.value + 1
                        }
                    }
                }
            }
            return
        }
        if (event is EngineEvent.FellBack) {
            // Marking the current generation as failed stops title saving, the earlier-page entry
            // and the loaded report for this document.
            tab.failedDocument = tab.documents
            val timeline2 = Qa.timeline
            if (timeline2.on) {
                val payload2 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                    }
                }
                timeline2.record("page.fellBack", payload2, false)
            }
            tab.env.failed(tab, event.url)
            return
        }
        if (event is EngineEvent.Missing) {
            val timeline3 = Qa.timeline
            if (timeline3.on) {
                val payload3 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                    }
                }
                timeline3.record("page.missing", payload3, false)
            }
            // The url is remembered so that a later Document event for the same url sets notFound.
            tab.missing = event.url
            // If the tab already shows that url, notFound is set at once and any notice is
            // cleared.
            if (tab.current.value.url == event.url) {
                tab.notFound = true
                val flow4 = tab.current
                while (true) {
                    val expect3 = flow4.value
                    val next3 = expect3.copy(missed = null)
                    if (flow4.compareAndSet(expect3, next3)) {
                        break
                    }
                }
            }
            return
        }
        if (event is EngineEvent.LoadFailed) {
            tab.failedDocument = tab.documents
            val timeline4 = Qa.timeline
            if (timeline4.on) {
                val payload4 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                        put("reason", event.reason)
                    }
                }
                timeline4.record("page.failed", payload4, false)
            }
            val flow5 = tab.current
            while (true) {
                val expect4 = flow5.value
                val current2 = expect4
                // True when the failing url equals the guessed address, ignoring trailing slashes;
                // for example, a guess of "a.com/" matches a failure at "a.com".
                val guessed = tab.guessed?.trimEnd('/') == event.url.trimEnd('/')
                val next4 = current2.copy(failed = LoadFailure().apply { url = event.url; reason = event.reason; this.guessed = guessed })
                if (flow5.compareAndSet(expect4, next4)) {
                    break
                }
            }
            // The failure is also stored as a plain-text fact on the tab.
            tab.fact(event.url + " couldn't load: " + event.reason + ".")
            tab.env.failed(tab, event.url)
            return
        }
        if (event is EngineEvent.Progress) {
            val flow6 = tab.current
            while (true) {
                val expect5 = flow6.value
                val current3 = expect5
                val next5 = current3.copy(progress = event.percent)
                if (flow6.compareAndSet(expect5, next5)) {
                    break
                }
            }
            // A pending scroll is applied once, at full progress, and then cleared so it does not
            // repeat.
            if (event.percent >= 100) {
                val tvScroll = tab.pendingScroll
                if (tvScroll != null) {
                    tab.pendingScroll = null
                    tab.engine?.view?.scrollTo(tvScroll.x, tvScroll.y)
                }
            }
            // The loaded report fires once per document and never for a failed one. Example: if
            // two 100 percent events arrive for document 3, the first sets loadedDocument to 3 and
            // emits, and the second is skipped.
            if (event.percent >= 100 && tab.loadedDocument != tab.documents && tab.failedDocument != tab.documents) {
                tab.loadedDocument = tab.documents
                val timeline5 = Qa.timeline
                if (timeline5.on) {
                    val payload5 = buildJsonObject {
                        put("tab", tab.id)
                        if (tab.private) {
                            put("private", JsonPrimitive(true))
                        } else {
                            put("url", tab.current.value.url)
                            put("title", tab.current.value.title)
                        }
                    }
                    timeline5.record("page.loaded", payload5, false)
                }
                tab.env.loadedTabs.tryEmit(tab)
            }
            return
        }
        if (event is EngineEvent.History) {
            val flow7 = tab.current
            while (true) {
                val expect6 = flow7.value
                val current4 = expect6
                val next6 = current4.copy(canBack = event.canBack, canForward = event.canForward)
                if (flow7.compareAndSet(expect6, next6)) {
                    break
                }
            }
            return
        }
        if (event is EngineEvent.Asks) {
            val flow8 = tab.current
            while (true) {
                val expect7 = flow8.value
                val current5 = expect7
                val next7 = current5.copy(asks = event.asks)
                if (flow8.compareAndSet(expect7, next7)) {
                    break
                }
            }
            val env2 = tab.env
            val sec = env2.security
            val live = tab.current
            val now = live.value
            // A check starts only when the shield is Clear, the page has asks, and no check has
            // yet been started for this document.
            if (now.shield == Shield.Clear && !live.value.asks.isEmpty() && tab.checkedDocument != tab.documents) {
                val site = env2.site(now.url)
                // The site must be known, not saved in security, and without a stored verdict.
                if (site != null && !sec.saved.saved(site) && sec.db.securityQueries.verdict(site).executeAsOneOrNull() == null) {
                    val cached = sec.pages
                    // Only pages not indexed within the last day get checked.
                    val today = System.currentTimeMillis() - 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds
                    // The newest visit is this page's own, so an earlier one since the cutoff counts.
                    val known = cached.q.visitsBySite(site, 2).executeAsList().drop(1).any { it.at >= today }
                    // Both conditions must hold: recent finds no entry since the cutoff, and the
                    // current mode allows SecurityCheck.
                    if (!known && sec.mode.value.allows(Activity.SecurityCheck, false)) {
                        // checkedDocument is set before launching, so further Asks events for the
                        // same document cannot start a second check.
                        tab.checkedDocument = tab.documents
                        val doc = tab.checkedDocument
                        // NewPassword is excluded and the rest are sorted, so the check receives
                        // the asks in a stable order.
                        val fresh = live.value.asks.filter { it != Ask.NewPassword }.sorted()
                        while (true) {
                            val expect8 = live.value
                            val howMany = expect8
                            // The shield shows Checking while the launched check runs.
                            val next8 = howMany.copy(shield = Shield.Checking)
                            if (live.compareAndSet(expect8, next8)) {
                                break
                            }
                        }
                        env2.scope.launch {
                            // The snapshot now and the generation doc are captured, so the check
                            // works on the state that triggered it rather than on a later page.
                            Wiring.checkIfNeeded(tab, now, site, fresh, doc)
                        }
                    }
                }
            }
            return
        }
        if (event is EngineEvent.Focus) {
            val flow9 = tab.current
            while (true) {
                val expect9 = flow9.value
                val next9 = expect9.copy(focus = event.focus)
                if (flow9.compareAndSet(expect9, next9)) {
                    break
                }
            }
            return
        }
        if (event is EngineEvent.Submitted) {
            // The tab and its submission are emitted together as a pair on env.sent.
            tab.env.sent.tryEmit(tab to event.submission)
            return
        }
        // Untranslated is compared by equality because it carries no data.
        if (event == EngineEvent.Untranslated) {
            tab.env.moreText.tryEmit(tab)
            return
        }
        if (event is EngineEvent.Media) {
            val flow10 = tab.current
            while (true) {
                val expect10 = flow10.value
                val next10 = expect10.copy(media = event.playing)
                if (flow10.compareAndSet(expect10, next10)) {
                    break
                }
            }
            // The env is notified after the playing state is stored on the tab.
            tab.env.mediaChanged()
            return
        }
        if (event is EngineEvent.Foot) {
            val flow11 = tab.current
            while (true) {
                val expect11 = flow11.value
                val next11 = expect11.copy(underControls = event.clear)
                if (flow11.compareAndSet(expect11, next11)) {
                    break
                }
            }
            return
        }
        if (event is EngineEvent.Background) {
            val flow12 = tab.current
            while (true) {
                val expect12 = flow12.value
                val next12 = expect12.copy(background = event.argb)
                if (flow12.compareAndSet(expect12, next12)) {
                    break
                }
            }
            return
        }
        if (event is EngineEvent.Dialog) {
            val dialog = event.dialog
            if (dialog != null) {
                val timeline6 = Qa.timeline
                if (timeline6.on) {
                    val payload6 = buildJsonObject {
                        put("tab", tab.id)
                        if (tab.private) {
                            put("private", JsonPrimitive(true))
                        } else {
                            put("kind", dialog.kind.name.lowercase())
                            // The message is cut to 300 characters, both here and in the fact
                            // below.
                            put("message", dialog.message.take(300))
                        }
                    }
                    timeline6.record("page.dialog", payload6, false)
                }
            }
            // A null dialog still flows into the state update below, which clears any dialog shown
            // before.
            val dialogOpt = event.dialog
            if (dialogOpt != null) {
                tab.fact("A " + dialogOpt.kind.name.lowercase() + " dialog opened: \"" + dialogOpt.message.take(300) + "\"")
            }
            val flow13 = tab.current
            while (true) {
                val expect13 = flow13.value
                val next13 = expect13.copy(dialog = event.dialog)
                if (flow13.compareAndSet(expect13, next13)) {
                    break
                }
            }
            return
        }
        if (event is EngineEvent.Fact) {
            val timeline7 = Qa.timeline
            if (timeline7.on) {
                val payload7 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("text", event.text)
                    }
                }
                timeline7.record("page.fact", payload7, false)
            }
            // The fact is stored even when recording is off.
            tab.fact(event.text)
            return
        }
        if (event is EngineEvent.Tapped) {
            val timeline8 = Qa.timeline
            if (timeline8.on) {
                val payload8 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                        put("role", event.role)
                        put("name", event.name)
                    }
                }
                timeline8.record("page.tap", payload8, false)
            }
            return
        }
        if (event is EngineEvent.Typed) {
            val timeline9 = Qa.timeline
            if (timeline9.on) {
                val payload9 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                        put("field", event.field)
                        put("type", event.type)
                        // For secret fields only a flag is recorded, never the value; a null value
                        // is recorded as an empty string.
                        if (event.secret) {
                            put("secret", JsonPrimitive(true))
                        } else {
                            put("value", event.value ?: "")
                        }
                    }
                }
                timeline9.record("page.typed", payload9, false)
            }
            return
        }
        if (event is EngineEvent.SafeBrowsing) {
            val siteOpt = tab.env.site(event.url)
            // flagged is overwritten with the site, which is null when the url has no site.
            tab.flagged = siteOpt
            val continued: Shield.Failed? = if (siteOpt != null) tab.continued[siteOpt] else null
            // If the user already continued past a failure on this site, the engine is told to
            // proceed and that stored shield is restored. Otherwise a new Failed shield names the
            // threat.
            if (continued != null) {
                tab.engine?.answerSafeBrowsing(true)
                val flow14 = tab.current
                while (true) {
                    val expect14 = flow14.value
                    val current6 = expect14
                    val next14 = current6.copy(shield = continued)
                    if (flow14.compareAndSet(expect14, next14)) {
                        break
                    }
                }
            } else {
                val flow15 = tab.current
                while (true) {
                    val expect15 = flow15.value
                    val next15 = expect15.copy(shield = Shield.Failed("Safe Browsing lists this site for " + event.threat + ".", true, false))
                    if (flow15.compareAndSet(expect15, next15)) {
                        break
                    }
                }
            }
            val timeline10 = Qa.timeline
            if (timeline10.on) {
                val payload10 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("url", event.url)
                        // The verdict is read after the shield update, so it shows the shield just
                        // set.
                        put("verdict", tab.current.value.shield.qaName())
                        put("reason", "Safe Browsing: " + event.threat)
                    }
                }
                timeline10.record("page.shield", payload10, false)
            }
            return
        }
        if (event is EngineEvent.Found) {
            val flow16 = tab.current
            while (true) {
                val expect16 = flow16.value
                val current7 = expect16
                // found holds the match index and the total count as one pair.
                val matches = Pair(event.index, event.count)
                val next16 = current7.copy(found = matches)
                if (flow16.compareAndSet(expect16, next16)) {
                    break
                }
            }
            return
        }
        if (event == EngineEvent.Gone) {
            val timeline11 = Qa.timeline
            if (timeline11.on) {
                val payload11 = buildJsonObject {
                    put("tab", tab.id)
                    if (tab.private) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("where", "engine")
                        put("what", "the page's renderer ended")
                    }
                }
                timeline11.record("error", payload11, false)
            }
            val env3 = tab.env
            // When the renderer ends, every tab with an engine is suspended, not just this one.
            val touched = env3.all.value.filter { it.engine != null }
            for (fallen in touched) {
                env3.suspend(fallen)
            }
            // In the foreground the shown tab is brought back at once; otherwise reviveOnReturn
            // marks it to be revived later.
            if (env3.foreground) {
                val showTab = env3.shownTab.value
                if (showTab != null) {
                    env3.live(showTab)
                }
            } else {
                env3.reviveOnReturn = true
            }
            return
        }
        if (event == EngineEvent.Closed) {
            val env4 = tab.env
            // backToOpener is called only for the shown tab. The tab is closed unless it is the
            // shown tab and backToOpener returns true.
            if (env4.shownTab.value != tab || !env4.backToOpener(tab)) {
                env4.close(tab)
            }
        }
    }
}

/**
 * Reads the saved picture of each page in [open] that has none in memory yet, from its WebP file in
 * the store's folder (as CaptureListener writes it), into the store's shots. A page with no file, or
 * one that can't be decoded, stays without a picture.
 */
@Suppress("UNCHECKED_CAST")
private fun loadPictures(pictures: PagePictures, open: Set<String>) {
    val shots = pictures.shots as MutableStateFlow<Map<String, androidx.compose.ui.graphics.ImageBitmap>>
    for (key in open) {
        if (key in shots.value) continue
        val file = pictures.file(key)
        val bitmap = if (file.exists()) android.graphics.BitmapFactory.decodeFile(file.path) else null
        if (bitmap != null) shots.update { it + (key to bitmap.asImageBitmap()) }
    }
}
