/*
 * Draws the browser shell or a passwords list inside Compose, with one class serving both through
 * the classId set by its constructor. For id 0, the secondary constructor stores nineteen captured
 * values in the f$ fields, and invoke casts them back by position. It then emits one full-size Box
 * and, in a fixed order, fills it with the password and backup dialogs, either the passwords list
 * or the screen chosen by At, the wish dialog, the shell sheet, the answer view, the task sheet,
 * the snackbar host and the command toast. For the other id, the no-argument constructor leaves
 * every field null, so the caller must fill f$0 to f$18 before the first invoke; that body, in
 * ShellContentLambdaList.kt, lays the list out with a LazyColumn. Every conditional part opens
 * exactly one replace group per branch and closes it, so the composer's group structure stays the
 * same whichever branch runs.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package com.alvitec.app.ui

import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.alvitec.app.Wiring
import com.alvitec.app.WiringLambda
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.ShellSheet
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.kit.StatusUi
import com.alvitec.app.ui.kit.composed
import com.alvitec.app.ui.kit.handed
import com.alvitec.app.ui.screens.Ground
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.shell.TaskPort
import com.alvitec.core.voice.DirectCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared composable body: id 0 draws the shell content, id 1 draws the passwords list.
 */
class ShellContentLambda private constructor(@JvmField val classId: Int) : Function2<Any?, Any?, Any?> {
  /**
   * Id 0: the Wiring passed to every screen and dialog. Other id: must hold the PasswordsState
   * whose locked flag picks between the two list states.
   */
  @JvmField var `f$0`: Any? = null

  /**
   * Id 0: the Navigator captured by most remembered callbacks. Other id: the LazyListState used
   * while the passwords are locked.
   */
  @JvmField var `f$1`: Any? = null

  /**
   * Id 0: the CoroutineScope captured by the import, export and backup done-callbacks. Other id:
   * the LazyListState used while they are unlocked.
   */
  @JvmField var `f$2`: Any? = null

  /**
   * Id 0: the passwords key. When it is non-null, the passwords list replaces both the screen
   * switch and the page sheet. Other id: compared with changed and forwarded as ShellLambda5.f$2.
   */
  @JvmField var `f$3`: Any? = null

  /**
   * Id 0: the At whose screen and key choose what is drawn, where null falls to the ground view.
   * Other id: forwarded as ShellLambda5.f$3.
   */
  @JvmField var `f$4`: Any? = null

  /**
   * Id 0: the Tab that the page screen and its sheet need; when it is null, both stay empty. Other
   * id: forwarded as ShellLambda5.f$4.
   */
  @JvmField var `f$5`: Any? = null

  /**
   * Id 0: the close action given to the organize and feedback screens. Other id: forwarded as
   * ShellLambda5.f$1.
   */
  @JvmField var `f$6`: Function0<*>? = null

  /**
   * Id 0: the ShellParts whose tasks feed the task sheet, also captured by many callbacks. Other
   * id: forwarded as ShellLambda5.f$8.
   */
  @JvmField var `f$7`: Any? = null

  /**
   * Id 0: the state handed to ShellSheet. Other id: forwarded as ShellLambda5.f$5.
   */
  @JvmField var `f$8`: Any? = null

  /**
   * Id 0: the host for the bottom snackbar, also captured by the dialog done-callbacks. Other id:
   * forwarded at the same index, ShellLambda5.f$9.
   */
  @JvmField var `f$9`: Any? = null

  /**
   * Id 0: true while the import-passwords dialog is shown; several remembered callbacks capture
   * this holder. Other id: forwarded as ShellLambda5.f$6.
   */
  @JvmField var `f$10`: MutableState<*>? = null

  /**
   * Id 0: the Working status shown by the passwords list and captured by the import callbacks.
   * Other id: forwarded as ShellLambda5.f$7.
   */
  @JvmField var `f$11`: MutableState<*>? = null

  /**
   * Id 0: true while the export-passwords dialog is shown. Other id: forwarded as
   * ShellLambda5.f$10.
   */
  @JvmField var `f$12`: Any? = null

  /**
   * Id 0: the backup dialog mode read into backupMode. Other id: forwarded as ShellLambda5.f$12.
   */
  @JvmField var `f$13`: Any? = null

  /**
   * Id 0: the state captured by the passwords list content block. Other id: forwarded as
   * ShellLambda5.f$13.
   */
  @JvmField var `f$14`: Any? = null

  /**
   * Id 0: the string array captured by the page and written-page callbacks and their sheets. Other
   * id: forwarded as ShellLambda5.f$11.
   */
  @JvmField var `f$15`: Any? = null

  /**
   * Id 0: the text handed to the page screen; its shown-callback captures this holder. Other id:
   * forwarded as ShellLambda5.f$14.
   */
  @JvmField var `f$16`: Any? = null

  /**
   * Id 0: a non-null id opens the wish dialog. Other id: forwarded as ShellLambda5.f$15.
   */
  @JvmField var `f$17`: Any? = null

  /**
   * Id 0: a non-null command shows the command toast. Other id: forwarded as ShellLambda5.f$16.
   */
  @JvmField var `f$18`: Any? = null

  /**
   * Leaves every field null. Before invoke, f$0 to f$2 must be set to non-null values of the cast
   * types, or the casts in the list body fail.
   */
  constructor() : this(1)

  /**
   * Selects id 0 and stores the arguments in order as f$0 to f$18. invoke reads them back by the
   * same indexes, so adding or reordering a parameter means changing both places.
   */
  constructor(wiring: Wiring, navigator: Navigator,
      scope: CoroutineScope, passwordsKey: String?, at: At?,
      tab: Tab?, onClose: Function0<Unit>, parts: ShellParts,
      sheetState: ShellSheetState, snackbarHostState: SnackbarHostState, importPasswordsShown: MutableState<Boolean>,
      working: MutableState<StatusUi.Working?>, exportPasswordsShown: MutableState<Boolean>,
      backupExport: MutableState<Boolean?>, passwordsContentState: MutableState<*>, pageStrings: Array<String?>,
      pageText: MutableState<String?>, wishId: MutableState<Long?>,
      command: MutableState<DirectCommand?>) : this(0) {
    this.`f$0` = wiring
    this.`f$1` = navigator
    this.`f$2` = scope
    this.`f$3` = passwordsKey
    this.`f$4` = at
    this.`f$5` = tab
    this.`f$6` = onClose
    this.`f$7` = parts
    this.`f$8` = sheetState
    this.`f$9` = snackbarHostState
    this.`f$10` = importPasswordsShown
    this.`f$11` = working
    this.`f$12` = exportPasswordsShown
    this.`f$13` = backupExport
    this.`f$14` = passwordsContentState
    this.`f$15` = pageStrings
    this.`f$16` = pageText
    this.`f$17` = wishId
    this.`f$18` = command
  }

  /**
   * p1 is the composer and p2 the changed-flags Int. The result is Unit, except on the
   * unmapped-screen path, which returns null.
   */
  @OptIn(InternalComposeApi::class)
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(p1: Any?, p2: Any?): Any? {
    val unit = Unit
    val empty = Composer.Empty
    when (classId) {
      0 -> {
        val wiring = `f$0` as Wiring
        val navigator = `f$1` as Navigator
        val scope = `f$2` as CoroutineScope
        val passwordsKey = `f$3` as String?
        val at = `f$4` as At?
        val tab = `f$5` as Tab?
        val onClose = `f$6` as Function0<Unit>
        val parts = `f$7` as ShellParts
        val tasks = parts.tasks
        val sheetState = `f$8` as ShellSheetState
        val snackbarHostState = `f$9` as SnackbarHostState
        val importPasswordsShown = `f$10` as MutableState<*>
        val working = `f$11` as MutableState<*>
        val exportPasswordsShown = `f$12` as MutableState<*>
        val backupExport = `f$13` as MutableState<*>
        val passwordsContentState = `f$14` as MutableState<*>
        val pageStrings = `f$15` as Array<String?>
        val pageText = `f$16` as MutableState<*>
        val wishId = `f$17` as MutableState<*>
        val command = `f$18` as MutableState<*>
        val composer = p1 as GapComposer
        val changed = p2 as Int
        // The body runs unless the low two bits of changed equal 2 and the composer can skip. For
        // example, changed = 2 gives (2 and 3) == 2, so the second argument is false and skipping
        // is allowed. changed = 3 forces execution.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // The Box fills the whole available size and stacks its children from the top start,
          // without passing min constraints down.
          val element = Modifier.fillMaxSize()
          val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
          // The composer's Long composite key hash is folded to an Int for SetCompositeKeyHash.
          val keyHash = java.lang.Long.hashCode(composer.compositeKeyHashCode)
          val localMap = composer.currentCompositionLocalMap
          val modifier = composer.materialize(element)
          // This node stays open until end(true) near the bottom, so everything emitted in between
          // becomes a child of this Box.
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(ComposeUiNode.Constructor)
          } else {
            composer.useNode()
          }
          // The measure policy, composition locals and key hash are set, then reconcile runs
          // before the modifier is applied, which is the order the Compose runtime expects for a
          // fresh or reused node.
          val updater = Updater<ComposeUiNode>(composer)
          updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
          updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
          updater.set(keyHash, ComposeUiNode.SetCompositeKeyHash)
          updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
          updater.set(modifier, ComposeUiNode.SetModifier)

          // While the flag is true, the import dialog is drawn. The pick callback is rebuilt only
          // when the navigator instance changes, and the done-callback only when the scope
          // instance changes.
          if (importPasswordsShown.value as Boolean) {
            composer.startReplaceGroup(774528680)
            val navigatorChanged = composer.changedInstance(navigator)
            var onPicked = composer.rememberedValue()
            if (navigatorChanged || onPicked === empty) {
              val lambda = RootLambda21(1)
              onPicked = lambda
              lambda.navigator = navigator
              lambda.state = working as MutableState<Any?>
              // The store-store fence keeps the field writes on the new lambda ahead of its
              // publication through updateRememberedValue.
              composer.updateRememberedValue(onPicked)
            }
            val pickAction = onPicked as Function1<Any?, Unit>
            val scopeChanged = composer.changedInstance(scope)
            var onDone = composer.rememberedValue()
            if (scopeChanged || onDone === empty) {
              // The dialog hands back an optional line to show; either way it closes and the
              // working status clears.
              onDone = { line: Any? ->
                (importPasswordsShown as MutableState<Any?>).value = false
                (working as MutableState<Any?>).value = null
                if (line != null) say(scope, snackbarHostState, line.toString())
              }
              composer.updateRememberedValue(onDone)
            }
            val doneAction = onDone as Function1<Any?, Unit>
            composed(composer) { ImportPasswords(wiring, pickAction, doneAction) }
          } else {
            // An empty group opens here so both branches open exactly one group for the shared end
            // below.
            composer.startReplaceGroup(-1759252285)
          }
          composer.endReplaceGroup()

          if (exportPasswordsShown.value as Boolean) {
            composer.startReplaceGroup(774534906)
            // Mirrors the import branch, but only the scope instance decides when the
            // done-callback is rebuilt.
            val scopeChanged = composer.changedInstance(scope)
            var onDone = composer.rememberedValue()
            if (scopeChanged || onDone === empty) {
              val lambda = RootFunction44(0)
              onDone = lambda
              lambda.speakLine = exportPasswordsShown as MutableState<Any?>
              lambda.scope = scope
              lambda.snackbar = snackbarHostState
              composer.updateRememberedValue(onDone)
            }
            ExportPasswords(wiring, onDone as Function1<Any?, Unit>, composer, 8)
          } else {
            composer.startReplaceGroup(-1759134237)
          }
          composer.endReplaceGroup()

          // null hides the backup dialog, true exports, false imports
          val backupMode = backupExport.value as Boolean?
          if (backupMode == null) {
            // A null mode still opens and closes a group, so the slot structure matches the
            // non-null branch.
            composer.startReplaceGroup(-1759106741)
            composer.endReplaceGroup()
          } else {
            composer.startReplaceGroup(-1759106740)
            val exporting = backupMode
            // Export and import share one remembered done-callback capturing backupExport. Only
            // the dialog differs.
            val scopeChanged = composer.changedInstance(scope)
            var onDone = composer.rememberedValue()
            if (scopeChanged || onDone === empty) {
              val lambda = RootFunction44(1)
              onDone = lambda
              lambda.speakLine = backupExport as MutableState<Any?>
              lambda.scope = scope
              lambda.snackbar = snackbarHostState
              composer.updateRememberedValue(onDone)
            }
            val doneAction = onDone as Function1<Any?, Unit>
            // Each direction gets its own group key, so switching from export to import replaces
            // the dialog's state instead of reusing it.
            if (exporting) {
              composer.startReplaceGroup(1130488182)
              ExportBackup(wiring, doneAction, composer, 8)
            } else {
              composer.startReplaceGroup(1130489206)
              ImportBackup(wiring, doneAction, composer, 8)
            }
            // The first end closes the direction group and the second closes the outer backup
            // group.
            composer.endReplaceGroup()
            composer.endReplaceGroup()
          }

          // A non-null passwordsKey wins over At. For example, passwordsKey set together with an
          // At on the page screen shows only the passwords list, and sheetContent below becomes
          // null.
          if (passwordsKey != null) {
            composer.startReplaceGroup(-1758843209)
            val navigatorChanged = composer.changedInstance(navigator)
            var onOpen = composer.rememberedValue()
            if (navigatorChanged || onOpen === empty) {
              val lambda = RootLambda27(2)
              onOpen = lambda
              lambda.navigator = navigator
              composer.updateRememberedValue(onOpen)
            }
            val openAction = onOpen as Function1<Any?, Unit>
            // A fresh content block is built on every pass. composableLambda keeps a single
            // holder under its key and updates the block it runs: the passwords search, over the
            // query text and the import flag, opening a found item or going back.
            val content = composableLambda(composer, -1263592425, true) {
                onFound: (String) -> Unit, onSearchBack: () -> Unit, c: Composer, _: Int ->
              composed(c) {
                PasswordSearch(
                  wiring, passwordsContentState as MutableState<String>,
                  importPasswordsShown as MutableState<Boolean>, onFound, onSearchBack,
                )
              }
            }
            var onImport = composer.rememberedValue()
            // These two actions capture only a state holder, so each is built on first composition
            // and reused from then on.
            if (onImport === empty) {
              val lambda = RootLambda28(19)
              onImport = lambda
              lambda.state = importPasswordsShown as MutableState<Any?>
              composer.updateRememberedValue(onImport)
            }
            val importAction = onImport as Function0<Unit>
            var onExport = composer.rememberedValue()
            if (onExport === empty) {
              val lambda = RootLambda28(20)
              onExport = lambda
              lambda.state = exportPasswordsShown as MutableState<Any?>
              composer.updateRememberedValue(onExport)
            }
            val exportAction = onExport as Function0<Unit>
            // `or` is used instead of `||` so every changedInstance call runs on every pass. Each
            // call reads a slot, and skipping one would shift later remembered values.
            val partsChanged = composer.changedInstance(parts) or composer.changedInstance(navigator) or
                composer.changedInstance(wiring)
            var onLeave = composer.rememberedValue()
            if (partsChanged || onLeave === empty) {
              val lambda = RootLambda25(2)
              onLeave = lambda
              lambda.navigator = navigator
              lambda.wiring = wiring
              lambda.parts = parts
              composer.updateRememberedValue(onLeave)
            }
            val leaveAction = onLeave as Function0<Unit>
            // itemBack is read from the navigator state on each composition rather than
            // remembered.
            val itemBack = navigator.state.itemBack
            val backChanged = composer.changedInstance(navigator)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === empty) {
              // Back from an item opened outside the list closes the passwords view.
              onBack = { navigator.setPasswords(null) }
              composer.updateRememberedValue(onBack)
            }
            // Reading working.value here subscribes this scope, so a change in status recomposes
            // the list.
            val backAction = onBack as Function0<Unit>
            val status = working.value as StatusUi.Working?
            composed(composer) {
              LivePasswords(
                wiring, passwordsKey, openAction, handed(content),
                importAction, exportAction, leaveAction, itemBack, backAction, status,
              )
            }
            composer.endReplaceGroup()
          } else {
            composer.startReplaceGroup(-1758119142)
            // A null At or a null screen maps to -1. Otherwise the screen's ordinal is looked up
            // in screenCase to get the case number. For example, with no At, -1 selects
            // Ground.
            val screen = at?.screen
            when (if (screen == null) -1 else screenCase(screen)) {
              -1 -> {
                composer.startReplaceGroup(774569959)
                composed(composer) { Ground() }
                composer.endReplaceGroup()
              }
              1 -> {
                composer.startReplaceGroup(774619101)
                composed(composer) { LiveUsage(wiring) }
                composer.endReplaceGroup()
              }
              2 -> {
                composer.startReplaceGroup(-1757041241)
                // The written-page screen needs At.key. Without a key, only an empty group is
                // emitted.
                val key = at?.key
                if (key == null) {
                  composer.startReplaceGroup(-1757041242)
                  composer.endReplaceGroup()
                } else {
                  composer.startReplaceGroup(-1757041241)
                  val inputsChanged = composer.changedInstance(navigator) or
                      composer.changedInstance(wiring) or composer.changedInstance(parts) or
                      // The key is compared with changed, by equality, while the other inputs are
                      // compared by instance.
                      composer.changedInstance(pageStrings) or composer.changed(key)
                  var onLeave = composer.rememberedValue()
                  if (inputsChanged || onLeave === empty) {
                    // Leaving a written page closes it, as closing a tab closes its page.
                    onLeave = { closedOnScreen(navigator, pageStrings, wiring, parts, Screen.Written, key) }
                    composer.updateRememberedValue(onLeave)
                  }
                  val leaveAction = onLeave as Function0<Unit>
                  composed(composer) { LiveWrittenPage(wiring, key, leaveAction) }
                  composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
              }
              3 -> {
                composer.startReplaceGroup(-1758059312)
                // The page screen needs a tab. A null tab leaves an empty group, and the sheet
                // below also stays null.
                if (tab == null) {
                  composer.startReplaceGroup(-1758059313)
                  composer.endReplaceGroup()
                } else {
                  composer.startReplaceGroup(-1758059312)
                  val firstChanged = composer.changedInstance(navigator) or
                      composer.changedInstance(wiring) or composer.changedInstance(parts)
                  var onFirst = composer.rememberedValue()
                  if (firstChanged || onFirst === empty) {
                    val lambda = RootLambda25(0)
                    onFirst = lambda
                    lambda.navigator = navigator
                    lambda.wiring = wiring
                    lambda.parts = parts
                    composer.updateRememberedValue(onFirst)
                  }
                  val firstAction = onFirst as Function0<Unit>
                  val secondChanged = composer.changedInstance(navigator) or
                      composer.changedInstance(wiring) or composer.changedInstance(parts) or
                      composer.changedInstance(pageStrings) or composer.changedInstance(tab)
                  var onSecond = composer.rememberedValue()
                  if (secondChanged || onSecond === empty) {
                    val lambda = RootLambda26(0)
                    onSecond = lambda
                    lambda.tab = tab
                    lambda.navigator = navigator
                    lambda.names = pageStrings
                    lambda.wiring = wiring
                    lambda.parts = parts
                    composer.updateRememberedValue(onSecond)
                  }
                  val secondAction = onSecond as Function0<Unit>
                  val navigatorChanged = composer.changedInstance(navigator)
                  var onOpen = composer.rememberedValue()
                  if (navigatorChanged || onOpen === empty) {
                    val lambda = RootLambda27(0)
                    onOpen = lambda
                    lambda.navigator = navigator
                    composer.updateRememberedValue(onOpen)
                  }
                  val openAction = onOpen as Function1<Any?, Unit>
                  // pageText.value is read during composition, so new text recomposes the page
                  // screen. The shown-callback captures the holder itself.
                  val text = pageText.value as String?
                  var onTextShown = composer.rememberedValue()
                  if (onTextShown === empty) {
                    val lambda = RootLambda28(0)
                    onTextShown = lambda
                    lambda.state = pageText as MutableState<Any?>
                    composer.updateRememberedValue(onTextShown)
                  }
                  val textShownAction = onTextShown as Function0<Unit>
                  var onImport = composer.rememberedValue()
                  if (onImport === empty) {
                    val lambda = RootLambda28(16)
                    onImport = lambda
                    lambda.state = importPasswordsShown as MutableState<Any?>
                    composer.updateRememberedValue(onImport)
                  }
                  val importAction = onImport as Function0<Unit>
                  composed(composer) {
                    LivePage(wiring, tab, firstAction, secondAction, openAction, text, textShownAction, importAction)
                  }
                  composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
              }
              4 -> {
                composer.startReplaceGroup(774627458)
                // Organize and feedback receive the outer onClose directly, with no remembered
                // wrapper.
                composed(composer) { LiveOrganize(wiring, onClose) }
                composer.endReplaceGroup()
              }
              5 -> {
                composer.startReplaceGroup(774629730)
                composed(composer) { LiveFeedback(wiring, onClose) }
                composer.endReplaceGroup()
              }
              6 -> {
                composer.startReplaceGroup(774609351)
                val navigatorChanged = composer.changedInstance(navigator)
                var onOpen = composer.rememberedValue()
                if (navigatorChanged || onOpen === empty) {
                  val lambda = RootLambda27(1)
                  onOpen = lambda
                  lambda.navigator = navigator
                  composer.updateRememberedValue(onOpen)
                }
                val openAction = onOpen as Function1<Any?, Unit>
                var onExport = composer.rememberedValue()
                // The export action only captures exportPasswordsShown, so it is built once and
                // kept.
                if (onExport === empty) {
                  val lambda = RootLambda28(17)
                  onExport = lambda
                  lambda.state = exportPasswordsShown as MutableState<Any?>
                  composer.updateRememberedValue(onExport)
                }
                val exportAction = onExport as Function0<Unit>
                composed(composer) {
                  // The rows LiveSettings doesn't answer itself come back as their Setting and go
                  // to the settings handler; the screens it opens come back as a Screen.
                  val context = androidx.compose.ui.platform.LocalContext.current
                  val rows = androidx.compose.runtime.remember(wiring, openAction, exportAction) {
                    LiveSettingsAction().also {
                      it.wiring = wiring
                      it.context = context
                      it.navigate = openAction
                      // Row 13, Export passwords, runs the shell's export action.
                      it.onSignOut = exportAction
                      it.taps = com.alvitec.app.qa.VersionTaps()
                    }
                  }
                  LiveSettings(wiring, exportAction) { action ->
                    if (action is com.alvitec.app.ui.screens.Setting) rows(action) else openAction(action)
                  }
                }
                composer.endReplaceGroup()
              }
              7 -> {
                composer.startReplaceGroup(774613661)
                composed(composer) { LiveTheme(wiring) }
                composer.endReplaceGroup()
              }
              8 -> {
                composer.startReplaceGroup(774615783)
                val navigatorChanged = composer.changedInstance(navigator)
                var onBack = composer.rememberedValue()
                if (navigatorChanged || onBack === empty) {
                  onBack = { navigator.back() }
                  composer.updateRememberedValue(onBack)
                }
                val backAction = onBack as Function0<Unit>
                composed(composer) { LiveAccount(wiring, backAction) { navigator.go(At(Screen.Spend, null)) } }
                composer.endReplaceGroup()
              }
              9 -> {
                composer.startReplaceGroup(774621249)
                composed(composer) { LiveDeveloper(wiring) }
                composer.endReplaceGroup()
              }
              10 -> {
                composer.startReplaceGroup(774623356)
                composed(composer) { LiveApps(wiring) }
                composer.endReplaceGroup()
              }
              11 -> {
                composer.startReplaceGroup(774625465)
                // The downloads screen receives no Wiring.
                composed(composer) { LiveDownloads() }
                composer.endReplaceGroup()
              }
              else -> {
                // Any other mapped value closes the group and returns null. The
                // wish dialog, sheet, snackbar and toast below are then not composed on that pass.
                composer.startReplaceGroup(774570472)
                composer.endReplaceGroup()
                return null
              }
            }
            // This closes the group opened before the screen switch.
            composer.endReplaceGroup()
          }

          // While wishId holds a value, the wish dialog shows for that id. The dismiss-callback
          // captures only the holder, so it is built once.
          val wish = wishId.value as Long?
          if (wish == null) {
            composer.startReplaceGroup(-1756214348)
            composer.endReplaceGroup()
          } else {
            composer.startReplaceGroup(-1756214347)
            val wishValue = wish.toLong()
            var onDismiss = composer.rememberedValue()
            if (onDismiss === empty) {
              val lambda = RootLambda28(18)
              onDismiss = lambda
              lambda.state = wishId as MutableState<Any?>
              composer.updateRememberedValue(onDismiss)
            }
            val dismissAction = onDismiss as Function0<Unit>
            composed(composer) { WishDialog(wiring, wishValue, dismissAction) }
            composer.endReplaceGroup()
          }

          // This is remembered outside any conditional group, so it persists across screen
          // changes. Only the page sheet below uses it.
          val pageActionChanged = composer.changedInstance(navigator) or composer.changedInstance(wiring) or
              composer.changedInstance(parts)
          var onPageAction = composer.rememberedValue()
          if (pageActionChanged || onPageAction === empty) {
            val lambda = RootLambda25(1)
            onPageAction = lambda
            lambda.navigator = navigator
            lambda.wiring = wiring
            lambda.parts = parts
            composer.updateRememberedValue(onPageAction)
          }
          val pageAction = onPageAction as Function0<Unit>
          // Sheet content exists only for the written-page screen (case 2) with a key, or the page
          // screen (case 3) with a tab. The passwords list, other screens and missing keys or tabs
          // all give null.
          val sheetContent: ComposableLambda?
          if (passwordsKey != null) {
            composer.startReplaceGroup(-1755853570)
            composer.endReplaceGroup()
            sheetContent = null
          } else {
            composer.startReplaceGroup(-1755832365)
            val screen = at?.screen
            val mapped: Int
            if (screen == null) {
              mapped = -1
            } else {
              mapped = screenCase(screen)
            }
            // For example, mapped = 3 with a non-null tab builds the page sheet. mapped = 11 falls
            // into the empty group and leaves the sheet null.
            if (mapped != 2) {
              if (mapped != 3) {
                composer.startReplaceGroup(-1755496450)
                composer.endReplaceGroup()
                sheetContent = null
              } else {
                composer.startReplaceGroup(-1755783788)
                if (tab == null) {
                  composer.startReplaceGroup(-1755783789)
                  composer.endReplaceGroup()
                  sheetContent = null
                } else {
                  composer.startReplaceGroup(-1755783788)
                  // The page's things sheet: its back is the page action, and closing it closes
                  // the tab's page.
                  sheetContent = composableLambda(composer, 2099949501, true) { c: Composer, _: Int ->
                    composed(c) {
                      LivePageThings(wiring, tab, pageAction) {
                        closedOnScreen(navigator, pageStrings, wiring, parts, Screen.Page, tab.id)
                      }
                    }
                  }
                  composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
              }
            } else {
              composer.startReplaceGroup(-1755629966)
              val key = at?.key
              if (key == null) {
                composer.startReplaceGroup(-1755629967)
                composer.endReplaceGroup()
                sheetContent = null
              } else {
                composer.startReplaceGroup(-1755629966)
                val lambda = RootLambda38(0)
                lambda.first = wiring
                lambda.second = key
                lambda.third = navigator
                lambda.fourth = parts
                sheetContent = composableLambda(composer, -1321631110, true, lambda)
                composer.endReplaceGroup()
              }
              composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
          }

          // onHome is true only when neither an At nor a passwords key is present.
          val onHome = at == null && passwordsKey == null
          // The header block captures wiring and the import flag. It is rebuilt each pass and kept
          // in one holder by rememberComposableLambda.
          // The ask sheet itself; its first-run action opens the import dialog.
          val sheetHeader = composableLambda(composer, 2000414531, true) { inset: (Float) -> Unit, c: Composer, _: Int ->
            composed(c) { LiveSheet(wiring, { (importPasswordsShown as MutableState<Any?>).value = true }, inset) }
          }
          // The sheet-closed callback is rebuilt only when the wiring instance changes.
          val wiringChanged = composer.changedInstance(wiring)
          var onSheetClosed = composer.rememberedValue()
          if (wiringChanged || onSheetClosed === empty) {
            val lambda = WiringLambda(23)
            onSheetClosed = lambda
            lambda.wiring = wiring
            composer.updateRememberedValue(onSheetClosed)
          }
          val closedAction = onSheetClosed as Function0<Unit>
          composed(composer) {
            ShellSheet(
              sheetState, onHome, sheetContent as (@Composable () -> Unit)?,
              handed(sheetHeader), closedAction,
            )
          }

          // The answer callback depends on the navigator and parts instances.
          val answerChanged = composer.changedInstance(navigator) or composer.changedInstance(parts)
          var onAnswer = composer.rememberedValue()
          if (answerChanged || onAnswer === empty) {
            val lambda = RootLambda16(1)
            onAnswer = lambda
            lambda.navigator = navigator
            lambda.parts = parts
            composer.updateRememberedValue(onAnswer)
          }
          val answerAction = onAnswer as Function0<Unit>
          composed(composer) { LiveAnswer(wiring, answerAction) }

          // tasks.sheet is collected as lifecycle-aware state, and the value is cast to a nullable
          // String. A non-null value shows the task sheet with that text.
          val taskSheet = composed(composer) { tasks.sheet.collectAsStateWithLifecycle().value }
          if (taskSheet == null) {
            composer.startReplaceGroup(-1754667014)
          } else {
            composer.startReplaceGroup(-1754667013)
            val tasksChanged = composer.changedInstance(tasks)
            var closeSheet = composer.rememberedValue()
            if (tasksChanged || closeSheet === empty) {
              // This callback is built from tasks, TaskPort's class and the closeSheet name and
              // signature, and it is rebuilt when the tasks instance changes. Unlike the other
              // remembered lambdas, no fence precedes it.
              closeSheet = tasks::closeSheet
              composer.updateRememberedValue(closeSheet)
            }
            val closeAction = closeSheet as Function0<Unit>
            composed(composer) { TaskSheet(wiring, taskSheet, closeAction) }
          }
          // This closes whichever task-sheet group was opened above.
          composer.endReplaceGroup()

          val alignment = Alignment.BottomCenter
          val instance = BoxScopeInstance
          val companion = Modifier
          // The snackbar sits at the bottom centre above the navigation bars, with 64 of bottom
          // padding. The command toast below uses 56, so it sits 8 lower.
          val snackbarModifier = with(instance) { companion.align(alignment) }.navigationBarsPadding()
              .padding(bottom = 64.dp)
          composed(composer) { SnackbarHost(snackbarHostState, snackbarModifier) }

          val directCommand = command.value as DirectCommand?
          if (directCommand == null) {
            composer.startReplaceGroup(-1754439629)
            composer.endReplaceGroup()
          } else {
            // The toast shows what was said. Both of its actions capture wiring and the command
            // holder and are rebuilt only on a new wiring instance.
            composer.startReplaceGroup(-1754439628)
            val said = directCommand.said
            val toastModifier = with(instance) { companion.align(alignment) }.navigationBarsPadding()
                .padding(bottom = 56.dp)
            val firstChanged = composer.changedInstance(wiring)
            var onFirst = composer.rememberedValue()
            if (firstChanged || onFirst === empty) {
              val lambda = RootFunction42(0)
              onFirst = lambda
              lambda.wiring = wiring
              lambda.direct = command as MutableState<Any?>
              composer.updateRememberedValue(onFirst)
            }
            val firstAction = onFirst as Function0<Unit>
            val secondChanged = composer.changedInstance(wiring)
            var onSecond = composer.rememberedValue()
            if (secondChanged || onSecond === empty) {
              val lambda = RootFunction42(1)
              onSecond = lambda
              lambda.wiring = wiring
              lambda.direct = command as MutableState<Any?>
              composer.updateRememberedValue(onSecond)
            }
            val secondAction = onSecond as Function0<Unit>
            var onHide = composer.rememberedValue()
            if (onHide === empty) {
              // The hide action captures only the command holder, so it is created once and kept.
              onHide = { (command as MutableState<Any?>).value = null }
              composer.updateRememberedValue(onHide)
            }
            val hideAction = onHide as Function0<Unit>
            composed(composer) { Kit.CommandToast(said, toastModifier, firstAction, secondAction, hideAction) }
            composer.endReplaceGroup()
          }
          // end(true) closes the Box node opened by startReusableNode, after all children have
          // been emitted.
          composer.endNode()
        } else {
          // When skipping is allowed, the whole group is left as it was last composed.
          composer.skipToGroupEnd()
        }
      }
      // Id 1, the passwords-list body R8 merged in, stands in ShellContentLambdaList.kt.
      else -> {}
    }
    // The body finishes here with Unit, except the unmapped-screen path, which has already
    // returned null.
    return unit
  }
}

/**
 * The case number of [screen] in the body's screen switch: -1 for none, else 1 to 11, in the order
 * the switch lists them.
 */
private fun screenCase(screen: Screen?): Int = when (screen) {
  null -> -1
  Screen.Spend -> 1
  Screen.Written -> 2
  Screen.Page -> 3
  Screen.Organize -> 4
  Screen.Feedback -> 5
  Screen.Settings -> 6
  Screen.Theme -> 7
  Screen.Account -> 8
  Screen.Developer -> 9
  Screen.Apps -> 10
  Screen.Downloads -> 11
}
