/*
 * Implements a single no-argument function object whose integer classId picks one of many
 * unrelated callback bodies, each reading its inputs from the three untyped slots arg0, arg1 and
 * arg2. Constructors only fill those slots and fix classId. invoke then casts the slots to the
 * types the chosen branch expects, so a slot holding the wrong type fails only when invoked, not
 * when the object is built. Branches cover Compose scroll, lazy-list, sheet, tooltip, composer and
 * graphics-layer callbacks, WorkManager progress writes, and app actions on tabs, translation,
 * settings, printing and shell sheets. Most branches return Unit; a few return a computed value
 * such as a Rect, an item provider, a stack trace, true or null. The library bodies R8 merged in
 * as ids 1 to 13, and the compiled twins 15, 16 and 26, stand in RootLambda1Library.kt, out of the
 * build.
 */
package com.alvitec.app.ui

import com.alvitec.app.Parts
import android.content.Context
import android.content.SharedPreferences
import android.print.PrintManager
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import com.alvitec.app.MainActivity
import com.alvitec.app.Wiring
import com.alvitec.app.wiring
import com.alvitec.app.WiringLambda
import com.alvitec.app.browser.Prompts
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.ui.kit.SheetStop
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.app.ui.screens.PillUi
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.system.StartIntro
import com.alvitec.core.trails.Organize
import com.alvitec.core.translate.Translator
import com.alvitec.core.vault.ItemMeta
import com.alvitec.app.browser.WebViewTabChrome
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Function object whose [classId] selects which of the merged lambda bodies [invoke] runs.
 */
public final class RootLambda1 : () -> Any? {
    /**
     * First argument slot. Its real type depends on classId and is checked only by the cast inside
     * the matching branch of invoke.
     */
    public var arg0: Any? = null

    /**
     * Second argument slot, typed per branch like arg0.
     */
    public var arg1: Any? = null

    /**
     * Third argument slot, typed per branch like arg0.
     */
    public var arg2: Any? = null

    /**
     * Fixed for the life of the instance. Values 0 to 28 select a listed branch, and any other
     * value falls to the final else branch, which wires shell sheet callbacks.
     */
    public val classId: Int

    /**
     * Fixes classId to 21. The parameter names don't match the slots they fill: the url string
     * goes to arg1, the Wiring to arg0 and the Tab to arg2, which is the layout branch 21 reads.
     */
    public constructor(arg2: String?, arg1: Wiring, arg0: Tab) : super() {
        classId = 21
        this.arg1 = arg2
        this.arg0 = arg1
        this.arg2 = arg0
    }

    /**
     * Positional order maps straight onto the slots despite the parameter names. The first value
     * goes into arg0, the second into arg1 and the third into arg2.
     */
    public constructor(arg1: Any?, arg2: Any?, arg0: Any?, classId: Int) : super() {
        this.classId = classId
        this.arg0 = arg1
        this.arg1 = arg2
        this.arg2 = arg0
    }

    /**
     * Leaves all three slots null. They are public vars, so they must be assigned before invoke
     * for any branch that casts them to non-null types.
     */
    public constructor(classId: Int) : super() {
        this.classId = classId
    }

    /**
     * Fixes classId to 19. The TabState goes to arg0, the first MutableState to arg2 and the
     * second to arg1. When branch 19 runs, the state parameter receives the tab's focus and the
     * last parameter receives true.
     */
    public constructor(arg1: TabState, state: MutableState<*>, arg0: MutableState<*>) : super() {
        classId = 19
        this.arg0 = arg1
        this.arg2 = state
        this.arg1 = arg0
    }

    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                skipMic(arg0 as Wiring, arg1 as SharedPreferences, arg2 as MutableState<Boolean>)
                Unit
            }
            14 -> {
                // Hides the intro in every case. If the full intro was the current choice, the
                // short intro is saved both to settings storage under start_intro and to the live
                // intro state.
                val intro = arg0 as StartIntro
                val activity = arg1 as MainActivity
                val shown = arg2 as MutableState<Any?>
                shown.value = false
                if (intro == StartIntro.Full) {
                    val settings = activity.wiring.settings
                    val shortIntro = StartIntro.Short
                    settings.put("start_intro", "short")
                    settings.introValue.value = shortIntro
                }
                Unit
            }
            17 -> {
                (arg0 as WebViewTab).saveMedia(arg1 as String, arg2 as String)
                Unit
            }
            18 -> {
                // Always tells the callback that its custom view is hidden. The chrome client is
                // asked to hide the custom view only when this exact callback object is still the
                // tab's current one, so an older callback leaves a newer view alone.
                val callback = arg0 as WebChromeClient.CustomViewCallback
                val tab = arg1 as WebViewTab
                val chrome = arg2 as WebViewTabChrome
                callback.onCustomViewHidden()
                if (tab.custom === callback) {
                    chrome.onHideCustomView()
                }
                Unit
            }
            19 -> {
                // Stores the tab's focus in the arg2 state and sets the arg1 state to true.
                val state = arg0 as TabState
                (arg2 as MutableState<Any?>).value = state.focus
                (arg1 as MutableState<Any?>).value = true
                Unit
            }
            20 -> {
                // Cancels and drops the organize job for id if one exists. The process record for
                // the same id is ended even when no job existed.
                val organize = arg1 as Organize
                val id = arg2 as String
                val wiring = arg0 as Wiring
                val job = organize.jobs.remove(id)
                job?.cancel(null)
                wiring.processes.end(id)
                Unit
            }
            21 -> {
                // A null url does nothing; otherwise the tab navigates to the url through the
                // browser.
                val url = arg1 as String?
                val wiring = arg0 as Wiring
                val tab = arg2 as Tab
                if (url != null) {
                    wiring.browser.go(tab, url)
                }
                Unit
            }
            22 -> {
                // Opens a route built as edit:<kind key>:<id>. Example: kind key note and id 7
                // give edit:note:7. A null id is concatenated as the text null.
                val open = arg0 as Function1<String, Any?>
                val meta = arg1 as ItemMeta
                val id = arg2 as String?
                open.invoke("edit:" + meta.kind.key + ":" + id)
                Unit
            }
            23 -> {
                // Sets the arg2 flag to false and stores the picked value, which may be null, in
                // the arg1 state.
                val value = arg0 as String?
                (arg2 as MutableState<Any?>).value = false
                (arg1 as MutableState<Any?>).value = value
                Unit
            }
            24 -> {
                // Copies the generated password into the form values under the key password, then
                // clears the state held in arg2.
                val values = arg0 as SnapshotStateMap<String, Any?>
                val generator = arg1 as GeneratorState
                values.put("password", generator.password)
                (arg2 as MutableState<Any?>).value = null
                Unit
            }
            25 -> {
                // Closes the sheet first, then opens the site's url through the ShellRequests held
                // in builder.headers, passing false.
                val sheet = arg0 as Sheet
                val builder = arg1 as Parts
                val site = arg2 as FirstRunSite
                sheet.close()
                (builder.headers as ShellRequests).open(site.url, false)
                Unit
            }
            27 -> {
                // Toggles translation. A translated pill restores the original page; otherwise
                // translation is started, and if translate returns false a message is chosen from
                // the current no-token cause.
                val pill = arg1 as PillUi?
                val wiring = arg0 as Wiring
                val translator: Translator = wiring.translator
                val tab = arg2 as Tab
                if (pill != null && pill.translated) {
                    translator.original(tab)
                } else if (!translator.translate(tab, true)) {
                    val appCommands = wiring.appCommands
                    val cause = wiring.modes.noToken.value
                    // Causes count from 1 in declaration order: Offline gives 1, Unreachable 2.
                    val branch = if (cause == null) -1 else cause.ordinal + 1
                    val message = when (branch) {
                        -1 -> "Can't translate now"
                        1 -> "Can't translate \u00b7 You're offline"
                        2 -> "Can't translate \u00b7 Can't reach Inkwell"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    appCommands.say(message)
                }
                Unit
            }
            28 -> {
                // Prints the web view currently held for the custom page, using the page title for
                // both the job and the adapter. Nothing happens when no holder exists or when the
                // holder returns no view.
                val wiring = arg0 as WrittenWiring
                val context = arg1 as Context
                val page = arg2 as CustomPage
                val shown = wiring.shown
                if (shown != null) {
                    val view = shown.get() as WebView?
                    if (view != null) {
                        val printManager = context.getSystemService(PrintManager::class.java)
                        val title = page.title
                        printManager?.print(title, view.createPrintDocumentAdapter(title), null)
                    }
                }
                Unit
            }
            else -> {
                // Every classId not listed above lands here. This branch installs an onStop
                // callback bound to parts and an onCover callback bound to wiring on the shell
                // sheet state, replacing whatever was set before.
                val state = arg1 as ShellSheetState
                val parts = arg2 as ShellParts
                val wiring = arg0 as Wiring
                // A sheet dragged shut closes the sheet part too.
                state.onStop = { stop -> if (stop == SheetStop.Closed) parts.sheet.close() }
                val onCover = WiringLambda(24)
                onCover.wiring = wiring
                state.onCover = onCover as () -> Unit
                Unit
            }
        }
    }
}
