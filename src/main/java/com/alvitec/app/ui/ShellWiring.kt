/*
 * What Shell asks of the wiring, as extensions over the shell's own parts: each one hands its
 * inputs to the collector, task or step that holds the work, so Shell reads as a list of keyed
 * effects. Attaching points the sheet's capture at the activity; the rest reconcile the navigator
 * with the tabs, publish what is shown, and collect the shell's requests, notices, page taps, app
 * commands and notification asks for as long as Shell is composed. The status bar icons follow
 * the shell's surface through setLightStatusBars.
 */
package com.alvitec.app.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import com.alvitec.app.Wiring
import com.alvitec.app.WiringLambda
import com.alvitec.app.Parts
import com.alvitec.core.sheet.Sheet
import com.alvitec.app.ui.kit.SheetStop
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.custom.Writer
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.shell.Place
import com.alvitec.core.shell.SheetPort
import com.alvitec.core.shell.WrittenPage
import com.alvitec.core.shell.WrittenPort
import com.alvitec.core.vault.AuthProblem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Whether the tab is private; the shell's name for [Tab.private]. */
internal val Tab.private_: Boolean get() = `private`

/** Raises the shell sheet to its full stop, where the ask sheet shows. */
internal fun ShellSheetState.open() = show(SheetStop.Full)

/** Lowers the shell sheet shut. */
internal fun ShellSheetState.close() = show(SheetStop.Closed)

/** Back on the sheet: a shown sheet closes and takes the back; a closed one leaves it to the screen. */
internal fun SheetPort.back(): Boolean = shown.value.also { if (it) close() }

/** The written pages, as the writer behind the port lists them. */
internal val WrittenPort.pages: StateFlow<List<WrittenPage>> get() = (this as Writer).pages

/** Points the sheet part's capture at [root]'s window and at [sheet]'s cover. */
internal suspend fun Wiring.attach(root: Activity?, sheet: ShellSheetState) = shellSheetColorFromActivity(this, root, sheet)

/** Shows what the first composition's [top] names: its tab, or the latest page when nothing is. */
internal suspend fun Wiring.start(top: At?, parts: ShellParts, nav: Navigator) {
    coroutineScope { ShellSuspendTask(0, this@start, nav, parts, top)(this) }
}

/** While a private session runs, keeps only private page entries on the stack. */
internal fun Navigator.privateChanged(session: Boolean, wiring: Wiring) = keepOnlyPrivateTabs(this, mutableStateOf(session), wiring)

/** Ends the private session once its last user tab is gone; [checked] keeps the flag between calls. */
internal suspend fun Wiring.tabsSeen(tabs: List<Tab>, session: Boolean, checked: BooleanArray) {
    coroutineScope { ShellSuspendTask(5, this@tabsSeen, mutableStateOf(session), mutableStateOf(tabs), checked)(this) }
}

/** Follows the shown tab with the navigator; [nextTab] is the landing slot closing writes. */
internal fun Wiring.shownChanged(
    active: Tab?, session: Boolean, nav: Navigator, parts: ShellParts, sheet: ShellSheetState, nextTab: Array<String?>,
) = syncShownTab(nav, this, nextTab, parts, sheet, mutableStateOf(active), mutableStateOf(session))

/** Closes the page entries whose tabs are gone. */
internal suspend fun Wiring.tabsChanged(nav: Navigator, parts: ShellParts, nextTab: Array<String?>) {
    coroutineScope { ShellSuspendTask(6, this@tabsChanged, nav, parts, nextTab)(this) }
}

/** Publishes what the shell shows now: the passwords view, a page, a written page or nothing. */
internal fun Wiring.pageShown(nav: Navigator, tab: Tab?, tabState: TabState?, top: At?, session: Boolean) {
    RootFunction4(0).also {
        it.slot0 = this; it.slot1 = nav; it.slot2 = tab; it.slot3 = tabState; it.slot4 = top
        it.slot5 = mutableStateOf(session)
    }()
}

/** Acts on the shell's requests; a find goes to [ask] and a wish to [offer]. */
internal suspend fun Wiring.asks(nav: Navigator, parts: ShellParts, ask: MutableState<String?>, offer: MutableState<Long?>) {
    collectShellRequests(this, nav, parts, ask, offer)
}

/** Shows each applied organize notice and opens the passwords list. */
internal suspend fun Wiring.notices(nav: Navigator, scope: CoroutineScope, snap: SnackbarHostState) {
    organize.notices.collect(ShellCollector12(0).also { it.scope = scope; it.nav = nav; it.snackbar = snap })
}

/** Opens each tapped answer's written page. */
internal suspend fun Wiring.pageTaps(nav: Navigator, parts: ShellParts) {
    shell.pageTaps.collect(ShellCollector12(3).also { it.scope = this; it.nav = nav; it.snackbar = parts })
}

/** Carries out the app's commands on the activity; a backup goes to [notice] and a find to [ask]. */
internal suspend fun Wiring.intents(
    root: Activity?, context: Context, parts: ShellParts, nav: Navigator, scope: CoroutineScope,
    snap: SnackbarHostState, notice: MutableState<Boolean?>, ask: MutableState<String?>,
) {
    val activity = root ?: return
    coroutineScope { collectCommands(this@intents, activity, context, parts, nav, scope, snap, notice, ask) }
}

/** Offers each notification ask behind a snackbar, with [permission] as the request. */
internal suspend fun Wiring.micNudges(
    context: Context, prefs: SharedPreferences, snap: SnackbarHostState,
    permission: ManagedActivityResultLauncher<String, Boolean>,
) {
    collectNotificationAsks(this, context, prefs, snap, permission)
}

/**
 * Publishes the place on top for the work flows that follow it: the passwords view, or the screen
 * that is a place; any other screen, or none, gives null.
 */
internal fun Wiring.placeChanged(nav: Navigator, parts: ShellParts) {
    shell.current.value =
        if (nav.state.passwords != null) Place.Passwords
        else when (nav.top?.screen) {
            Screen.Settings -> Place.Settings
            Screen.Downloads -> Place.Downloads
            Screen.Organize -> Place.Organize
            Screen.Feedback -> Place.Feedback
            else -> null
        }
}

/** Publishes the work flow on screen (organize or feedback) for [top], through RootLambda2 kind 1. */
internal fun Wiring.topShown(top: At?, nav: Navigator) {
    RootLambda2(1).also { it.first = this; it.second = top; it.third = nav }()
}

/** Tells the screen reader and the QA timeline which screen, and which page, shows. */
internal suspend fun Wiring.seen(screen: String, url: String?) {
    ShellTask(0, screen, url, this)()
}

/** Offers to try the screen lock again after [problem] in the snackbar; the answer completes its choice. */
internal suspend fun Wiring.problemShown(problem: AuthProblem?, snap: SnackbarHostState) {
    if (problem == null) return
    val result = snap.showSnackbar(problem.text, actionLabel = "Try again", duration = SnackbarDuration.Long)
    problem.choice.complete(result == SnackbarResult.ActionPerformed)
}

/**
 * Ties [sheet] to the shell: settling shut closes the sheet part, and covering the page captures
 * its picture (WiringLambda kind 24), as RootLambda1's last branch does.
 */
@Suppress("UNCHECKED_CAST")
internal fun Wiring.sheetSeen(sheet: ShellSheetState, parts: ShellParts) {
    sheet.onStop = { stop -> if (stop == SheetStop.Closed) parts.sheet.close() }
    sheet.onCover = WiringLambda(this, 24) as () -> Unit
}

/** Hides the screen reader while secrets are on screen, and lets it read again after. */
internal fun Wiring.applySecrecy() = screenReader.hide(secretsOnScreen)

/** Opens [url] in a new tab from a sheet, private while the private session is on. */
internal fun ShellParts.open(url: String) = ask.shell.let { it.open(url, it.browser.privateSession.value) }

/** Shows the settings, as the sheets' AlviTec mark asks. */
internal fun ShellParts.openSettings() = ask.shell.place(com.alvitec.core.shell.Place.Settings)

/** The sheet part's slots by role, as `Parts(wiring, context)` fills them. */
internal val Parts.sheet: Sheet get() = tags as Sheet
internal val Parts.pictures: PagePictures get() = method as PagePictures
internal val Parts.shell: ShellRequests get() = headers as ShellRequests
internal val Parts.written: Writer get() = body as Writer

/** Opens [url] in a new tab from the ask sheet, private when [private] is. */
internal fun Parts.open(url: String, private: Boolean) = shell.open(url, private)

/** Shows the downloads, the passwords or the settings from the ask sheet. */
internal fun Parts.openDownloads() = shell.place(com.alvitec.core.shell.Place.Downloads)
internal fun Parts.openPasswords() = shell.place(com.alvitec.core.shell.Place.Passwords)
internal fun Parts.openSettings() = shell.place(com.alvitec.core.shell.Place.Settings)

/** Asks the start's spend reader to read the account again, as the usage screen does on entry. */
internal fun Wiring.refreshMe() { spend.asks.tryEmit(Unit) }

/**
 * Dark status bar icons over a light bar when [light], light icons otherwise, on the window of the
 * activity this view shows in; a view outside an activity leaves the bars as they are.
 */
internal fun View.setLightStatusBars(light: Boolean) {
    val window = (context as? Activity)?.window ?: return
    WindowCompat.getInsetsController(window, this).isAppearanceLightStatusBars = light
}
