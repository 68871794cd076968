package com.alvitec.app.ui

import com.alvitec.app.Parts
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.viewinterop.FocusTargetInteropNode
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.webkit.WebViewAssetLoader
import androidx.work.Logger
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.SharedNetworkCallback
import androidx.work.impl.constraints.TAG as ConstraintsTag
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.trackers.TAG as TrackerTag
import androidx.work.impl.utils.cancel
import app.cash.sqldelight.driver.android.AndroidPreparedStatement
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.AlviTecApp
import com.alvitec.app.Wiring
import com.alvitec.app.browser.SiteIcons
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.custom.Renderer
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.app.ui.screens.CustomFieldUi
import com.alvitec.core.agents.TaskView
import com.alvitec.core.agents.TaskWork
import com.alvitec.core.browser.BandSlide
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.IconLink
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.custom.Writer
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.pages.pageKey
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Index
import com.alvitec.core.sheet.Line
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.sheet.SheetState
import com.alvitec.core.shell.WrittenPage
import com.alvitec.core.shell.WrittenPort
import com.alvitec.core.trails.HistoryLine
import com.alvitec.core.vault.Vault
import java.io.InputStream
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
     * paired with the wrong captures fails with ClassCastException; most bodies return Unit, while
     * 5, 6, 7, 10 and 16 return a value.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> {
            val slide = first as BandSlide
            val chromeAway = second as MutableState<Boolean>
            slide.away = false
            slide.run = 0
            chromeAway.value = false
            Unit
        }
        1 -> {
            val node = second as FocusTargetInteropNode
            (first as Ref.ObjectRef<Any?>).element = node.currentValueOf(LocalPinnableContainer)
            Unit
        }
        2 -> {
            val onConstraintState = first
            val manager = second as ConnectivityManager
            // Removal and the emptiness check share one lock, so a request registered concurrently
            // cannot slip in between them and be left without a callback.
            synchronized(SharedNetworkCallback.requestsLock) {
                val requests = SharedNetworkCallback.requests
                (requests as MutableMap<Any?, Any?>).remove(onConstraintState)
                // The shared callback is dropped once the last request is gone.
                if (requests.isEmpty()) {
                    Logger.get().debug(ConstraintsTag, "NetworkRequestConstraintController unregister shared callback")
                    manager.unregisterNetworkCallback(SharedNetworkCallback)
                    // Clearing the cached network state means the next registration starts from
                    // nothing instead of reusing values from before the unregister.
                    SharedNetworkCallback.isBlocked = null
                    SharedNetworkCallback.cachedCapabilities = null
                    SharedNetworkCallback.capabilitiesInitialized = false
                }
            }
            Unit
        }
        3 -> {
            val controller = first as BatteryNotLowController
            val listener = second
            val tracker = controller.tracker
            synchronized(tracker.lock) {
                // The receiver is unregistered only when this call really removed the listener and
                // the set is now empty, so removing an unknown or already-removed listener never
                // unregisters twice.
                if ((tracker.listeners as MutableSet<Any?>).remove(listener) && tracker.listeners.isEmpty()) {
                    Logger.get().debug(TrackerTag, tracker.javaClass.simpleName + ": unregistering receiver")
                    tracker.appContext.unregisterReceiver(tracker.broadcastReceiver)
                }
            }
            Unit
        }
        4 -> {
            val workManager = first as WorkManagerImpl
            val workId = second as UUID
            val workDatabase = workManager.mWorkDatabase
            // The cancel runs inside one database transaction, and scheduling happens only
            // afterwards, so the schedulers read the committed cancelled state.
            workDatabase.runInTransaction { cancel(workManager, workId.toString()) }
            Schedulers.schedule(workManager.mConfiguration, workDatabase, workManager.mSchedulers)
            Unit
        }
        5 -> {
            val driver = first as AndroidSqliteDriver
            val database = second as SupportSQLiteDatabase
            // Prefers the open helper's writable database; only when the driver has no helper does
            // it fall back to the database it was given.
            driver.openHelper?.writableDatabase ?: database
        }
        6 -> {
            val driver = first as AndroidSqliteDriver
            val sql = second as String
            // A new statement is compiled from the sql on every invoke, so nothing is cached
            // between calls.
            AndroidPreparedStatement(driver.database.compileStatement(sql))
        }
        // Reads the whole stream into bytes and returns them, or null when the call yields
        // nothing.
        7 -> (first as SiteIcons).call(
            (second as IconLink).href,
            1048576L,
            "image/avif,image/webp,image/png,image/*,*/*;q=0.8",
            { stream: InputStream -> stream.readBytes() },
        ) as ByteArray?
        8 -> {
            val tab = first as WebViewTab
            val intent = second as Intent
            val host = tab.engine.prompts.host
            // With no host attached, nothing is launched and the tab stays as it is.
            if (host != null) {
                val started = try {
                    host.startActivity(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
                // A tab that shows nothing closes once another app took the link.
                if (started && (tab.shownUrl.isBlank() || tab.shownUrl == "about:blank")) {
                    tab.emit(EngineEvent.Closed)
                }
            }
            Unit
        }
        9 -> {
            val url = first as String?
            val tab = second as WebViewTab
            // A null url is ignored, so the tab keeps its current page.
            if (url != null) tab.load(url)
            Unit
        }
        10 -> {
            val app = first as AlviTecApp
            val writer = (second as WrittenWiring).writer
            // Each invoke builds a fresh Renderer; the path handlers capture that same instance,
            // so template and page requests are served with the context and writer set here.
            val renderer = Renderer()
            renderer.context = app
            renderer.writer = writer
            renderer.theme = Pair("", false)
            renderer.loader = WebViewAssetLoader.Builder()
                .setDomain("custom.alvitec.internal")
                .addPathHandler("/t/") { path -> renderer.serveTemplate(path) }
                .addPathHandler("/p/") { path -> renderer.servePage(path) }
                .build()
            renderer
        }
        11 -> {
            val ask = first as Ask
            val onEnd = second as () -> Unit
            // The ask is closed before onEnd runs, so the caller's follow-up sees it already
            // closed; the same close-then-notify order holds for the picker, tab, menu and sheet
            // bodies below.
            ask.close()
            onEnd()
            Unit
        }
        12 -> {
            val ui = first as PageVaultUi
            val onEnd = second as () -> Unit
            ui.closePicker()
            onEnd()
            Unit
        }
        13 -> {
            val onResult = first as (Boolean, String) -> Unit
            val text = second as State<String>
            // The text is read when invoked, not when captured, so the latest typed value is
            // reported with true.
            onResult(true, text.value)
            Unit
        }
        14 -> {
            val tab = first as Tab
            val onEnd = second as () -> Unit
            tab.collapse(false)
            onEnd()
            Unit
        }
        15 -> {
            val parts = first as ShellParts
            val draft = (second as MutableState<String?>).value
            // A null draft means there is nothing to hand over, and the sheet is left untouched.
            if (draft != null) parts.sheet.edit(draft)
            Unit
        }
        16 -> {
            val itemId = first as String?
            val vault = second as Vault
            val title = if (itemId != null) vault.item(itemId)?.title else null
            // Example: a null itemId, an id the vault does not find, or an item with a null title
            // all give "Unlock Passwords"; a found title "Mail" gives "Open Mail".
            if (title != null) "Open $title" else "Unlock Passwords"
        }
        17 -> {
            val onDismiss = first as () -> Unit
            val menu = second as MutableState<Boolean>
            menu.value = false
            onDismiss()
            Unit
        }
        18 -> {
            val fields = second as MutableState<List<CustomFieldUi>>
            val nextField = first as MutableIntState
            val current = fields.value
            val index = nextField.intValue
            // Example: with the counter at 3, the new field gets id "f3" and the counter becomes
            // 4, so ids stay distinct as long as the counter only grows.
            nextField.intValue = index + 1
            fields.value = current + CustomFieldUi("f$index", "", "", false)
            Unit
        }
        19 -> {
            val wiring = first as Wiring
            val onEnd = second as () -> Unit
            val afterImport = wiring.afterImport
            // Saves a copy of the flow's current value rather than the value object itself.
            afterImport.save((afterImport.runningAsyncCalls as StateFlow<AfterImport.State>).value.copy())
            onEnd()
            Unit
        }
        20 -> {
            val sheet = first as Sheet
            val onEnd = second as () -> Unit
            sheet.close()
            onEnd()
            Unit
        }
        21 -> {
            val state = first as SheetState
            val sheet = second as Sheet
            // Outside history mode the marked line, if any, is picked; in history mode this does
            // nothing.
            if (!state.history) {
                val marked = sheet.current.value.marked
                if (marked != null) sheet.pick(marked)
            }
            Unit
        }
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
                    !tab.`private` && pageKey((tab.state.value as TabState).url) == key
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
        23 -> {
            val sheet = first as Sheet
            val page = second as WrittenPage
            // Picks the page as a written line built from its id, title and from values.
            sheet.pick(Line.Written(page.id, page.title, page.from))
            Unit
        }
        24 -> {
            val builder = first as Parts
            val page = second as WrittenPage
            (builder.body as Writer).close(page.id, false)
            Unit
        }
        25 -> {
            val activity = first as Activity?
            val wiring = second as Wiring
            // Without an activity the installer is not started.
            if (activity != null) wiring.installer.start(activity)
            Unit
        }
        26 -> {
            val wiring = first as WrittenWiring
            val pageId = second as String
            wiring.writer.close(pageId, false)
            Unit
        }
        27 -> {
            val context = first as Context
            val tabState = second as State<TabState>
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, tabState.value.url),
                    null,
                ),
            )
            Unit
        }
        28 -> {
            val port = first as WrittenPort
            val pageId = second as String
            (port as Writer).stop(pageId)
            Unit
        }
        else -> {
            val view = first as TaskView
            val work = second as TaskWork
            // Every classId outside 0 to 28 lands here; only an Approve view leads to a decline,
            // using its approval id, and other views are ignored.
            if (view is TaskView.Approve) work.declineSignIn(view.approval.id)
            Unit
        }
    }
}
