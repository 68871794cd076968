/*
 * Decides what the app shows first and hosts the main browsing shell. Root shows sign-in until a
 * credential exists, then a one-time microphone prompt, then Shell. Shell builds a saveable
 * Navigator and collects Wiring's flows for the credential, tabs, private session, shown tab and
 * vault problem. It forwards each change back to Wiring through keyed effects, then publishes
 * composition locals and renders ShellBody. Root and Shell both read the "permissions" preferences
 * file. The nextTab slot is written by closedOnScreen and read by Wiring's shownChanged and
 * tabsChanged.
 */
package com.alvitec.app.ui

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.WiringLambda1
import com.alvitec.app.ui.kit.LocalPrivate
import com.alvitec.app.ui.kit.LocalQaTap
import com.alvitec.app.ui.kit.LocalScreenBack
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.LocalStatusInk
import com.alvitec.app.ui.kit.LocalTouch
import com.alvitec.app.ui.kit.LocalVoiceGlow
import com.alvitec.app.ui.kit.PrivateUi
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.kit.VoiceGlow
import com.alvitec.app.ui.screens.MicScreen
import com.alvitec.core.browser.Opener
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.NavPorts
import com.alvitec.core.navigation.NavState
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.shell.Place
import com.alvitec.core.voice.VoiceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.coroutines.launch
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Root(wiring: Wiring) {
  val imeVisible = WindowInsets.isImeVisible
  // Keyed on keyboard visibility, so signInRestored runs once on first composition and again every
  // time the keyboard shows or hides.
  LaunchedEffect(imeVisible) { wiring.backend.signInRestored() }
  val credential by wiring.backend.credential.collectAsStateWithLifecycle()
  val context = LocalContext.current
  val prefs = remember { context.getSharedPreferences("permissions", Context.MODE_PRIVATE) }
  // psst: when mic is granted this is never shown
  val micNeededState = remember {
    // Computed once per remember: true only while the "mic" flag is unset and RECORD_AUDIO is not
    // granted. Once either Use or Later writes the flag, the prompt stays hidden on later launches
    // even if the permission is still denied.
    mutableStateOf(
      !prefs.getBoolean("mic", false) &&
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED,
    )
  }
  // The grant result is passed straight to micAnswered; Root itself does nothing more with it.
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      wiring.micAnswered(granted)
    }

  var micNeeded by micNeededState

  fun skip() = skipMic(wiring, prefs, micNeededState)

  when {
    // Order matters: the mic prompt can only appear after a credential exists, and Shell only
    // after both checks pass.
    credential == null -> {
      // Assigned during composition, so it is rewritten on every recomposition of this branch.
      wiring.place = "sign-in"
      SignInScreen(onContinue = { cred -> wiring.backend.signIn(cred) })
    }
    micNeeded -> {
      wiring.place = "mic"
      // System back on the mic screen behaves exactly like Later.
      BackHandler { skip() }
      // The flag is written before the permission request launches, so the prompt is gone whatever
      // the user answers.
      MicScreen(
        onUse = {
          prefs.edit().putBoolean("mic", true).apply()
          micNeeded = false
          launcher.launch(Manifest.permission.RECORD_AUDIO)
        },
        onLater = ::skip,
      )
    }
    else -> Shell(wiring)
  }
}

/**
 * Records the mic prompt's answer so the prompt never returns, and hides it. If voice is in any
 * state other than Muted, it calls voice.set with an unchanging block, which works its state out
 * again.
 */
internal fun skipMic(wiring: Wiring, prefs: SharedPreferences, micNeeded: MutableState<Boolean>) {
  prefs.edit().putBoolean("mic", true).apply()
  micNeeded.value = false
  if (wiring.voice.state.value != VoiceState.Muted) wiring.voice.set { it }
}

@Composable
fun Shell(wiring: Wiring) {
  val nav = rememberNavigator(wiring)
  val top = nav.top
  val parts = wiring.parts
  val root = LocalActivity.current
  val context = LocalContext.current

  val scope = rememberCoroutineScope()
  val snap = remember { SnackbarHostState() }
  val active by wiring.browser.shown.collectAsStateWithLifecycle()
  val sheetScope = rememberCoroutineScope()
  val sheet = remember { ShellSheetState(sheetScope) }
  // Keyed on the activity, so attach runs again if composition moves to a different activity
  // instance.
  LaunchedEffect(root) { wiring.attach(root, sheet) }
  // Key of the tab to land on after the shown one closes.
  val nextTab = remember { arrayOfNulls<String>(1) }
  // Runs once, with the top entry as it was on first composition.
  LaunchedEffect(Unit) { wiring.start(top, parts, nav) }
  val session by wiring.privateSession.session.collectAsStateWithLifecycle()
  val tabs by wiring.browser.tabs.collectAsStateWithLifecycle()
  LaunchedEffect(session) { nav.privateChanged(session, wiring) }
  // A plain one-slot array survives recompositions and can be changed by tabsSeen without
  // triggering a recomposition.
  val tabsChecked = remember { booleanArrayOf(false) }
  LaunchedEffect(session, tabs) { wiring.tabsSeen(tabs, session, tabsChecked) }
  LaunchedEffect(active) { wiring.shownChanged(active, session, nav, parts, sheet, nextTab) }
  LaunchedEffect(top) { wiring.topChanged(nav) }
  val sheetShown by parts.sheet.shown.collectAsStateWithLifecycle()
  val passwords = nav.state.passwords
  LaunchedEffect(top, passwords) { wiring.placeChanged(nav, parts) }
  LaunchedEffect(tabs) { wiring.tabsChanged(nav, parts, nextTab) }
  // Only a Page screen on top yields a current tab; on any other screen both currentTab and
  // tabState are null.
  val currentTab = active.takeIf { top?.screen == Screen.Page }
  val tabState = currentTab?.state?.collectAsStateWithLifecycle()?.value
  // SideEffects run after every successful recomposition, so Wiring sees the committed values each
  // time.
  SideEffect { wiring.pageShown(nav, currentTab, tabState, top, session) }
  SideEffect { wiring.topShown(top, nav) }

  // These holders are shared by ShellBody and the Wiring collectors below, which all see the same
  // objects.
  // The word to find on the shown page, and the wish whose dialog shows.
  val ask = remember { mutableStateOf<String?>(null) }
  val offer = remember { mutableStateOf<Long?>(null) }
  val vaultOpen = remember { mutableStateOf(false) }
  val pick = remember { mutableStateOf<String?>(null) }
  val confirming = remember { mutableStateOf(false) }
  // The backup dialog: true exports, false imports, null hides it.
  val notice = remember { mutableStateOf<Boolean?>(null) }
  val passwordQuery = remember { mutableStateOf("") }
  // Launched once, so each collector keeps the state objects and scope from the first composition
  // for Shell's lifetime.
  LaunchedEffect(Unit) { wiring.asks(nav, parts, ask, offer) }
  LaunchedEffect(Unit) { wiring.notices(nav, scope, snap) }
  LaunchedEffect(Unit) { wiring.pageTaps(nav, parts) }
  LaunchedEffect(Unit) { wiring.fills(nav, parts) }
  LaunchedEffect(Unit) { wiring.intents(root, context, parts, nav, scope, snap, notice, ask) }

  // Same preferences file that Root uses for the "mic" flag.
  val prefs: SharedPreferences = remember { context.getSharedPreferences("permissions", Context.MODE_PRIVATE) }
  // The result is ignored here.
  val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult = {})
  LaunchedEffect(Unit) { wiring.micNudges(context, prefs, snap, permission) }
  val sheetPermission =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      wiring.sheetPermission(granted)
    }
  LaunchedEffect(Unit) { wiring.sheetAsks(sheetPermission) }
  val problem by wiring.vault.problem.collectAsStateWithLifecycle()
  LaunchedEffect(problem) { wiring.problemShown(problem, snap) }
  // On each resume a storage watch starts and the settings index refreshes; pause or leaving
  // composition ends the watch.
  LifecycleResumeEffect(null) {
    WiringLambda1(wiring, 27)(this) as LifecyclePauseOrDisposeEffectResult
  }

  // Null means no override, so StatusBarIcons falls back to the theme; descendants can set it
  // through LocalStatusInk.
  val statusInk = remember { mutableStateOf<Boolean?>(null) }
  StatusBarIcons(session, statusInk.value)

  val organizing = top?.screen == Screen.Organize
  // Passwords take precedence over the top screen. A Settings top gives "settings", and an empty
  // stack gives "ground".
  wiring.place =
    when {
      passwords != null -> "passwords"
      else -> top?.screen?.name?.lowercase(Locale.ROOT) ?: "ground"
    }
  wiring.secretsOnScreen = passwords != null || organizing
  // place(Feedback) reads this value when it starts a new draft, so it reflects the screen the
  // user came from.
  wiring.feedbackPlace =
    when {
      passwords != null -> "Passwords"
      else ->
        when (val screen = top?.screen) {
          null -> "AlviTec sheet"
          Screen.Written -> "Written page"
          Screen.Spend -> "This month"
          else -> screen.name
        }
    }
  val screenKey =
    when {
      // Only the part before the first colon is kept: "a:b" gives "passwords/a", and a key with no
      // colon is used whole.
      passwords != null -> "passwords/" + passwords.substringBefore(':')
      organizing -> "organize review"
      else -> top?.screen?.name?.lowercase(Locale.ROOT) ?: "ground"
    }
  // Private tabs and non-page screens give null, so a private page's URL is never passed to seen.
  val pageUrl = if (top?.screen == Screen.Page && currentTab != null && !currentTab.private_) currentTab.state.value.url else null
  LaunchedEffect(screenKey, pageUrl) { wiring.seen(screenKey, pageUrl) }
  // Runs on first composition and again each time secretsOnScreen flips.
  DisposableEffect(wiring.secretsOnScreen) {
    wiring.applySecrecy()
    onDispose {}
  }
  // Waits for one frame before returning when the sheet becomes shown.
  LaunchedEffect(sheetShown) { if (sheetShown) withFrameNanos {} }
  LaunchedEffect(sheetShown) { if (sheetShown) sheet.open() else sheet.close() }
  SideEffect { wiring.sheetSeen(sheet, parts) }
  // Clears the search text whenever the passwords view closes, so reopening it starts empty.
  LaunchedEffect(passwords) { if (passwords == null) passwordQuery.value = "" }
  DisposableEffect(passwords) {
    wiring.passwordsShown(passwords, nav, passwordQuery)
    onDispose {}
  }

  // The sheet handles back first; the navigator pops only when sheet.back() returns false, and with
  // nothing left to go back to the sheet opens (RootLambda16 kind 0, which also puts the back on
  // the QA timeline).
  val back: () -> Unit = remember(nav) {
    val pop = RootLambda16(0).also { it.navigator = nav; it.parts = parts }
    val go: () -> Unit = { if (!parts.sheet.back()) pop() }
    go
  }
  // Sends the whole task to the background instead of finishing the activity.
  val screenBack: () -> Unit = remember(root) { { root?.moveTaskToBack(true) } }
  // Outside these conditions this handler is disabled, and back goes to other handlers or the
  // activity default.
  val backEnabled =
    nav.state.stack.isNotEmpty() &&
      nav.state.passwords == null &&
      top?.screen != Screen.Page &&
      !sheet.showing
  BackHandler(backEnabled) { back() }

  // Provided below only while a private session is active.
  val shutter = remember { PrivateUi(onEnd = { wiring.privateSession.end() }) }
  val glower = remember { VoiceGlow() }
  val glowContext = LocalContext.current
  LaunchedEffect(wiring) { wiring.voice.glow(glower, glowContext) }
  val incoming = remember { mutableStateOf<String?>(null) }
  // Keeps only the latest value emitted by wiring.incoming.
  LaunchedEffect(Unit) { wiring.incoming.collect { incoming.value = it } }

  // Picks where to land after closing the shown page or written page, then drops it from the stack.
  fun closedOnScreen(screen: Screen, key: String) {
    com.alvitec.app.ui.closedOnScreen(nav, nextTab, wiring, parts, screen, key)
  }

  fun place(where: Place) {
    shellPlace(parts, nav, wiring, where)
  }

  fun say(text: String) {
    com.alvitec.app.ui.say(scope, snap, text)
  }

  val voice = wiring.voice
  CompositionLocalProvider(
    LocalTouch provides voice::touched,
    LocalVoiceGlow provides glower,
    LocalQaTap provides wiring::qaPopupTap,
    LocalPrivate provides if (session) shutter else null,
    LocalStatusInk provides statusInk,
    LocalScreenBack provides screenBack,
    LocalShellSheet provides sheet,
  ) {
    ShellBody(
      wiring = wiring,
      nav = nav,
      passwords = passwords,
      top = top,
      tab = currentTab,
      back = back,
      parts = parts,
      sheet = sheet,
      snap = snap,
      vaultOpen = vaultOpen,
      pick = pick,
      confirming = confirming,
      notice = notice,
      passwordQuery = passwordQuery,
      ask = ask,
      offer = offer,
      incoming = incoming,
      onPlace = ::place,
      onClosed = ::closedOnScreen,
      say = ::say,
      nextTab = nextTab,
    )
  }
}

/**
 * An explicit onSheet value wins. Otherwise the flag is true only for a bright theme surface
 * outside private mode: a white surface (luminance 1.0) gives true, but private mode always gives
 * false.
 */
@Composable
fun StatusBarIcons(
  privateMode: Boolean,
  onSheet: Boolean?,
) {
  val view = LocalView.current
  val light = onSheet ?: (MaterialTheme.colorScheme.surface.luminance() > 0.5f && !privateMode)
  // Applied to the view after every composition.
  SideEffect {
    view.setLightStatusBars(light)
  }
}

@Composable
private fun rememberNavigator(wiring: Wiring): Navigator {
  // Remembered once, so every restored Navigator shares the same reveal port into Wiring.
  val ports = remember { NavigatorPorts().also { it.wiring = wiring } }

  // Only NavState is saved, as JSON text, which a saved-state bundle can hold. On restore,
  // RootLambda19 kind 0 builds a new Navigator around a fresh state holding the saved state.
  @Suppress("UNCHECKED_CAST")
  return rememberSaveable(
    saver = Saver<Navigator, String>(
      save = { Json.encodeToString(NavState.serializer(), it.state) },
      restore = RootLambda19(0, ports) as (String) -> Navigator?,
    ),
  ) { rememberNavigatorNavigator(ports, NavState()) }
}

/** A Navigator over [state] whose reveals go through [ports]. */
internal fun rememberNavigatorNavigator(ports: NavPorts, state: NavState): Navigator =
  Navigator(ports, mutableStateOf(state))

/** Picks where to land after closing the shown page or written page, then drops it from the stack. */
internal fun closedOnScreen(
  nav: Navigator,
  nextTab: Array<String?>,
  wiring: Wiring,
  parts: ShellParts,
  screen: Screen,
  key: String,
) {
  // A landing target is only chosen when the closed item is the top; closing a buried entry just
  // removes it.
  val closed = At(screen, key)
  val next: At? =
    if (nav.top == closed) {
      val private = wiring.privateSession.session.value
      // Candidates are user-opened tabs and open written pages whose privacy matches the current
      // session, minus the closed one, each paired with its last-used time.
      val open =
        (
          wiring.browser.tabs.value
            .filter { it.opener == Opener.User && it.private_ == private }
            .map { At(Screen.Page, it.id) to it.lastUsed } +
            parts.written.pages.value
              .filter { it.open && it.isPrivate == private }
              .map { At(Screen.Written, it.id) to it.usedAt }
        ).filter { it.first != closed }
      val allTabs = wiring.browser.tabs.value
      // The newest stack entry that is still valid wins. For example, with stack [Page a,
      // Written w, Page b] and b closed, w is tried before a. With no such entry, the most
      // recently used candidate is chosen.
      nav.state.stack.asReversed().firstOrNull { at ->
        at != closed &&
          when (at.screen) {
            Screen.Page -> allTabs.any { it.id == at.key && it.private_ == private }
            Screen.Written -> open.any { it.first == at }
            else -> false
          }
      } ?: open.maxByOrNull { it.second }?.first
    } else {
      null
    }
  // Records the target tab so the tab and shown-tab handlers can land on it.
  if (next?.screen == Screen.Page) nextTab[0] = next.key

  val closing = At(screen, key)
  val before = nav.top
  val rest = nav.state.stack.filter { it != closing }
  val state = nav.state
  // When the top closes, next moves to the end and the stack is capped at its last 8 entries;
  // with no next the stack is emptied.
  nav.state =
    state.copy(
      stack =
        if (before == closing) {
          if (next != null) (rest.filter { it != next } + next).takeLast(8) else emptyList()
        } else {
          rest
        },
    )
  // The new top is revealed only when the top actually changed.
  if (before != nav.top) nav.reveal()
}

/** Shows [where]: a screen on the navigator, or the sheet's history. */
internal fun shellPlace(parts: ShellParts, nav: Navigator, wiring: Wiring, where: Place) {
  when (where) {
    // History opens through the sheet, not as a navigator entry.
    Place.History -> parts.sheet.history()
    Place.Downloads -> nav.go(At(Screen.Downloads, null))
    Place.Passwords -> nav.showItem("passwords", true)
    Place.Settings -> nav.go(At(Screen.Settings, null))
    // Reuses the current organize session, or starts one with an empty argument.
    Place.Organize -> nav.go(At(Screen.Organize, wiring.organize.current() ?: wiring.organize.start("")))
    // Reuses an existing feedback draft, or starts one tagged with this composition's
    // feedbackPlace.
    Place.Feedback ->
      nav.go(
        At(
          Screen.Feedback,
          wiring.feedbackDrafts.current() ?: wiring.feedbackDrafts.start(null, wiring.feedbackPlace),
        ),
      )
  }
}

/** Shows [text] in the shell's snackbar. */
internal fun say(scope: CoroutineScope, snap: SnackbarHostState, text: String) {
  // The snackbar runs in Shell's composition scope, so it is cancelled when Shell leaves
  // composition.
  scope.launch { snap.showSnackbar(text) }
}
