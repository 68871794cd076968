/*
 * Serves as one lambda type for many parts of Wiring: each instance keeps a selector number, and
 * every invoke() looks up that number's branch and reads or builds from the shared Wiring.
 * Branches either compute a value (a flag, a list, a new component) or run a command and return
 * Unit, so callers must cast the Any? result to the type their selector yields. The wiring field
 * must be set before the first invoke().
 */
package com.alvitec.app

import com.alvitec.app.ui.ShellParts
import com.alvitec.core.agents.TaskApproval
import com.alvitec.core.agents.TaskLineMapper
import com.alvitec.core.agents.TaskWork
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.alvitec.core.modes.Activity
import com.alvitec.core.request.OpenPage
import com.alvitec.core.trails.Forgetting
import com.alvitec.core.trails.History
import com.alvitec.core.vault.IdentityAsks
import com.alvitec.core.modes.allows
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Builds one lazily created part or callback of [Wiring], chosen by [switching_field].
 */
class WiringLambda(val switching_field: Int) : () -> Any? {
    /**
     * Left unset by the primary constructor; invoking before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wiring: Wiring

    constructor(wiring: Wiring, switching_field: Int) : this(switching_field) {
        this.wiring = wiring
    }

    /**
     * Nothing is cached here: each call re-reads state and constructs new objects, so a selector
     * that builds a component creates a fresh one every time.
     */
    override fun invoke(): Any? {
        return when (switching_field) {
            // True only when neither secrets nor code are on screen and the browser is not in a
            // private session.
            0 -> !wiring.secretsOnScreen && !wiring.codeOnScreen && !wiring.browser.privateSession.value
            1 -> {
                val taskWork = wiring.taskWork
                val shown = taskWork.shown
                val privateTasks = taskWork.privateTaskIds
                val engine = taskWork.engine
                for (id in privateTasks) {
                    engine.forget(id)
                }
                // This check must run before the clear below, or a shown private task would never
                // be reset to null.
                if (privateTasks.contains(shown.value)) {
                    shown.value = null
                }
                privateTasks.clear()
                Unit
            }
            2 -> wiring.privateSession.session.value
            // A held credential of any value counts as signed in; only null gives false.
            3 -> wiring.backend.credential.value != null
            4 -> IdentityAsks(wiring.browser, wiring.appCommands::say)
            5 -> wiring.taskWork.sheet
            6 -> wiring.pages.repeatedSites(1)
            // A private session yields an empty list, so no open pages are reported while it
            // lasts.
            7 -> if (wiring.browser.privateSession.value) {
                emptyList<OpenPage>()
            } else {
                wiring.history.open().map { tab ->
                    val state = tab.state.value
                    // For example id "a1b2c3d4e5" becomes "a1b2c3d4"; ids of eight characters or
                    // fewer stay whole.
                    val shortId = tab.id.take(8)
                    var title = state.title
                    val url = state.url
                    if (title.isBlank()) {
                        title = url
                    }
                    // Non-http(s) or malformed URLs parse to null and fall through to the plain
                    // string split below.
                    val httpUrl = url.toHttpUrlOrNull()
                    // Internal PDF pages get no site name from their host
                    val host = if (httpUrl == null || httpUrl.host == "pdf.alvitec.internal") {
                        null
                    } else {
                        httpUrl.topPrivateDomain() ?: httpUrl.host
                    }
                    OpenPage(shortId, title, host ?: url.substringAfter("://", url).substringBefore('/'))
                }
            }
            8 -> {
                val signInApprovals = wiring.signInApprovals
                // The nested lambdas (15, 16) and callbacks share this same wiring, so they read
                // live state when TaskWork calls them.
                TaskWork().also { work ->
                    work.engine = wiring.tasks
                    work.needs = wiring.needs
                    work.memories = WiringLambda(wiring, 15) as () -> List<String>
                    work.whereabouts = wiring.whereabouts
                    work.approval = WiringLambda1(wiring, 15) as (String) -> TaskApproval?
                    // The sign-in answers go to the question asked first.
                    work.allowSignIn = {
                        val first = signInApprovals.questions.value.firstOrNull()
                        if (first != null) wiring.scope.launch { signInApprovals.allow(first.id) }
                        first != null
                    }
                    work.declineSignIn = {
                        signInApprovals.questions.value.firstOrNull()?.let { WiringCallback<String, Unit>(14, signInApprovals)(it.id) }
                    }
                    work.say = WiringLambda1(wiring, 16) as (String) -> Unit
                    work.isOpen = WiringLambda1(wiring, 17) as (String) -> Boolean
                    work.startPrivate = WiringLambda(wiring, 16) as () -> Unit
                    work.privateTaskIds = HashSet()
                    work.surfaced = HashMap()
                    work.shown = MutableStateFlow(null)
                    work.sheet = work.shown.asStateFlow()
                    work.needsTick = MutableStateFlow(0)
                    // The shelf's rows follow the engine's statuses, the open tabs, answered needs
                    // and the sign-in questions.
                    val mapper = TaskLineMapper(work)
                    work.tasks = combine(
                        wiring.tasks.active, wiring.browser.tabs.map { it.size.toLong() }, work.needsTick,
                        signInApprovals.questions.map { it.size }, wiring.needs.answers,
                    ) { statuses, tick, needsTick, count, extra -> mapper(statuses, tick, needsTick, count, extra) }
                        .stateIn(wiring.scope, SharingStarted.Eagerly, emptyList())
                }
            }
            9 -> {
                wiring.privateSession.start()
                Unit
            }
            10 -> ShellParts().also { it.sheet = wiring.sheetPart.tags as com.alvitec.core.shell.SheetPort; it.ask = wiring.asking.tags as com.alvitec.core.request.Ask; it.written = wiring.written.writer; it.tasks = wiring.taskWork }
            11 -> {
                // tryEmit never suspends; if the flow cannot take the message now it is dropped
                // and the false result is ignored.
                wiring.shell.notifications.tryEmit("Allow notifications, so Leafline can tell you when a task needs you")
                Unit
            }
            12 -> wiring.engine
            13 -> {
                wiring.shell.notifications.tryEmit("Allow notifications, so a video's download shows while you're elsewhere")
                Unit
            }
            14 -> wiring.memory.memories.value.map { it.text }
            15 -> wiring.memory.memories.value.map { it.text }
            16 -> {
                wiring.privateSession.start()
                Unit
            }
            17 -> wiring.approvals.front.value
            18 -> wiring.lookup.tools()
            19 -> History(wiring.browser, wiring.pages)
            20 -> Forgetting(wiring.pages, wiring.browser)
            21 -> {
                wiring.parts.sheet.open(false)
                Unit
            }
            22 -> {
                wiring.parts.sheet.open(false)
                Unit
            }
            23 -> {
                val sheet = wiring.sheetPart.sheet
                // The keyboard is closed only when the sheet state reports it shown; otherwise
                // nothing happens.
                if (sheet.state.value.keyboard) {
                    sheet.keyboard(false)
                }
                Unit
            }
            24 -> {
                // Captures whatever over holds at the moment of the call, not a later value.
                wiring.sheetPart.pictures.capture(wiring.shell.over.value)
                Unit
            }
            25 -> {
                wiring.privateSession.end()
                Unit
            }
            26 -> wiring.memory.memories.value.map { it.text }
            27 -> wiring.sheetPart.tags
            else -> wiring.mode.value.allows(Activity.Intent, true)
        }
    }
}
