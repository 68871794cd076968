/*
 * Bodies of LivePageLambda that nothing in the built code creates, their work standing as source in
 * the screens that run it (LiveFill.kt, LiveSheet.kt, ShellContentLambda, Renderer); several name
 * classes and members that exist nowhere (PageVaultUi, ShellParts, WrittenPort, BandSlide,
 * SiteIcons.call, TaskWork.declineSignIn). The else body is the bag's last one. This file stays out
 * of the build; LivePageLambda.kt keeps kind 22, the forgetting of a history line.
 */
package com.alvitec.app.ui

import com.alvitec.app.Parts
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.webkit.WebViewAssetLoader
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
import com.alvitec.core.request.Ask
import com.alvitec.core.sheet.Line
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.sheet.SheetState
import com.alvitec.core.shell.WrittenPage
import com.alvitec.core.shell.WrittenPort
import com.alvitec.core.vault.Vault
import java.io.InputStream
import kotlinx.coroutines.flow.StateFlow

/** Runs kind [classId] of LivePageLambda over its captured [first] and [second]. */
@Suppress("UNCHECKED_CAST")
internal fun livePageLambdaOther(classId: Int, first: Any?, second: Any?): Any? = when (classId) {
        0 -> {
            val slide = first as BandSlide
            val chromeAway = second as MutableState<Boolean>
            slide.away = false
            slide.run = 0
            chromeAway.value = false
            Unit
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
