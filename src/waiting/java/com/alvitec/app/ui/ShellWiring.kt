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
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.vault.AuthProblem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Whether the tab is private; the shell's name for [Tab.private]. */
internal val Tab.private_: Boolean get() = `private`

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
internal suspend fun Wiring.asks(nav: Navigator, parts: ShellParts, ask: MutableState<String?>, offer: MutableState<Long?>) =
    collectShellRequests(this, nav, parts, ask, offer)

/** Shows each applied organize notice and opens the passwords list. */
internal suspend fun Wiring.notices(nav: Navigator, scope: CoroutineScope, snap: SnackbarHostState) =
    organize.notices.collect(ShellCollector12(0).also { it.scope = scope; it.nav = nav; it.snackbar = snap })

/** Opens each tapped answer's written page. */
internal suspend fun Wiring.pageTaps(nav: Navigator, parts: ShellParts) =
    shell.pageTaps.collect(ShellCollector12(3).also { it.scope = this; it.nav = nav; it.snackbar = parts })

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
) = collectNotificationAsks(this, context, prefs, snap, permission)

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

/** Hides the screen reader while secrets are on screen, and lets it read again after. */
internal fun Wiring.applySecrecy() = screenReader.hide(secretsOnScreen)

/**
 * Dark status bar icons over a light bar when [light], light icons otherwise, on the window of the
 * activity this view shows in; a view outside an activity leaves the bars as they are.
 */
internal fun View.setLightStatusBars(light: Boolean) {
    val window = (context as? Activity)?.window ?: return
    WindowCompat.getInsetsController(window, this).isAppearanceLightStatusBars = light
}
