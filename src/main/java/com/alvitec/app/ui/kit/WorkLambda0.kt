/*
 * Routes one two-argument function object either to a Compose UI block or to a single vertical
 * drag step, depending on the classId fixed at construction. Five untyped mutable slots, first to
 * fifth, hold the captured values. Each case casts them back to the types it expects, so whoever
 * fills the slots must use the same slot order that case reads. Calls arrive through invoke. Case
 * 9 treats the arguments as a pointer change and a drag delta and updates shared Ref holders and a
 * sheet state. Every other case forwards the Composer and change flags into Content.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Shapes
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.tokens.PaletteTokens
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.alvitec.app.Wiring
import com.alvitec.app.ui.LongPressMenu
import com.alvitec.app.ui.createPageView
import com.alvitec.app.ui.releasePageView
import com.alvitec.app.ui.updatePageView
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.app.ui.screens.MergeOpened
import com.alvitec.app.ui.theme.secret
import com.alvitec.core.browser.BandSlide
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.MergeRow
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * classId decides the behaviour for the object's whole life. Value 9 always goes to onDrag. Values
 * 0 to 8 pick their own UI case. Any other value renders the password generator, because invoke
 * never lets 9 reach Content's else branch.
 */
class WorkLambda0(private val classId: Int) : Function2<Any?, Any?, Any?> {
  /**
   * The slots are read by position, not by meaning, and each case assigns its own roles. For
   * example, case 3 reads the tab state from third, while case 9 reads the PointerInputScope from
   * third. A value of the wrong type in a slot fails with ClassCastException when that case runs.
   */
  var first: Any? = null
  var second: Any? = null
  var third: Any? = null
  var fourth: Any? = null
  var fifth: Any? = null

  /**
   * Builds a case 3 object and fills the slots in the order case 3 reads them: tab first, slide
   * second, tabState third, sheet fourth, wiring fifth. The MutableState passed here is read back
   * as a State, which it already is.
   */
  constructor(tab: Tab, slide: BandSlide, sheet: MutableState<*>, wiring: Wiring, tabState: MutableState<TabState>) :
      this(3) {
    first = tab
    second = slide
    fourth = sheet
    fifth = wiring
    third = tabState
  }

  // The composable cases run through the compiled (Composer, changed) form of this lambda.
  private val content: @Composable () -> Unit = { Content() }

  /**
   * Always returns Unit. p1 and p2 must match the case: a PointerInputChange and a Float for 9, or
   * a Composer and an Int of change flags for the UI cases.
   */
  override operator fun invoke(p1: Any?, p2: Any?): Any? {
    if (classId == 9) {
      onDrag(p1 as PointerInputChange, p2 as Float)
    } else {
      // Calls the composable content directly with the Composer and flags taken from p1 and p2.
      // This is why p2 must be an Int even though Content takes no parameters.
      @Suppress("UNCHECKED_CAST")
      (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
    }
    return Unit
  }

  @Suppress("UNCHECKED_CAST")
  @OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
  @Composable
  private fun Content() {
    when (classId) {
      0 -> {
        // Here third holds a one-argument callback, while second, fourth and fifth hold
        // no-argument callbacks.
        Kit.StatusLine(first as StatusUi.Working, second as () -> Unit, third as (Any?) -> Unit,
            fourth as () -> Unit, fifth as () -> Long)
      }

      1 -> {
        val modifier = first as Modifier
        val coordinates = fourth as MutableState<LayoutCoordinates?>
        val inner = fifth as @Composable () -> Unit
        val provider = third as BasicTextContextMenuProvider
        val anchor = second as () -> LayoutCoordinates
        // The callback is remembered so the same lambda instance is kept across recompositions.
        // Each layout pass stores the newest coordinates in the state held in fourth.
        // propagateMinConstraints passes the Box's minimum size on to inner.
        Box(modifier.onGloballyPositioned(remember { { layout: LayoutCoordinates -> coordinates.value = layout } }),
            propagateMinConstraints = true) {
          inner()
          // The menu is emitted after inner, so the Box draws it on top of that content.
          provider.ContextMenu(anchor)
        }
      }

      2 -> {
        // Each null slot falls back to a default: a light scheme whose on-container colours use
        // tone 30 palette entries, expressive motion, default shapes and default typography. Only
        // third, the content, must be non-null.
        MaterialTheme(
            colorScheme = (first as ColorScheme?) ?: lightColorScheme(
                onPrimaryContainer = PaletteTokens.Primary30,
                onSecondaryContainer = PaletteTokens.Secondary30,
                onTertiaryContainer = PaletteTokens.Tertiary30,
                onErrorContainer = PaletteTokens.Error30),
            motionScheme = (second as MotionScheme?) ?: MotionScheme.expressive(),
            shapes = (fourth as Shapes?) ?: Shapes(),
            typography = (fifth as Typography?) ?: Typography(),
            content = third as @Composable () -> Unit)
      }

      3 -> {
        val tab = first as Tab
        val slide = second as BandSlide
        val sheet = fourth as MutableState<*>
        val wiring = fifth as Wiring
        val tabState = third as State<TabState>
        // Keying on tab.id scopes the remembered pull value, the refresh state and the AndroidView
        // to one tab. A different id discards them and builds a fresh page view instead of reusing
        // the old one.
        key(tab.id) {
          // createPageView receives this float holder. The effect below restarts on every change
          // of its value and snaps the indicator to it, so the indicator tracks whatever pull
          // amount the page view writes.
          val pull = remember { mutableFloatStateOf(0f) }
          val refreshState = rememberPullToRefreshState()
          LaunchedEffect(pull.floatValue) {
            refreshState.snapTo(pull.floatValue)
          }
          Box(Modifier.fillMaxSize()) {
            // factory runs once per key, update runs after creation and again on recomposition,
            // and onRelease runs when the view leaves the composition.
            AndroidView(
                factory = { context -> createPageView(context, tab, pull, slide, sheet) },
                modifier = Modifier.fillMaxSize(),
                onRelease = { view -> releasePageView(view, tab, wiring) },
                update = { view -> updatePageView(view, tab, tabState, wiring) })
            // isRefreshing is fixed to false, so the indicator only reflects the snapped pull
            // progress and never shows a running refresh.
            PullToRefreshDefaults.Indicator(state = refreshState, isRefreshing = false,
                modifier = Modifier.align(Alignment.TopCenter))
            // Reading tabState.value here makes this block recompose when the tab state changes.
            LongPressMenu(wiring, tab, tabState.value.url)
          }
        }
      }

      4 -> {
        val submit = second as () -> Unit
        val requester = first as FocusRequester
        val code = fourth as MutableState<String>
        val error = fifth as MutableState<String?>
        val busy = third as MutableState<Boolean>
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {

          ScreenHeader("Quillhaven", Modifier, "Alpha · by invite")
          Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement =
              Arrangement.spacedBy(12.dp)) {

            // Any edit clears the error, so a shown message disappears as soon as the user types.
            OutlinedTextField(
                value = code.value,
                onValueChange = {
                  code.value = it
                  error.value = null
                },
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
                label = { Text("Invite code") },
                supportingText = { error.value?.let { Text(it) } },
                isError = error.value != null,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { submit() }),
                singleLine = true)
            Button(onClick = {
              submit()
            }, modifier = Modifier.align(Alignment.End), enabled = (code.value.isNotBlank() && !busy.value)) {
              // While busy, a small spinner replaces the label inside the button.
              if (busy.value) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
              } else {
                Text("Start")
              }
            }
            Text("Moving from another phone? Signing in here signs that phone out. Export both backup files there first (Settings › Backup) to bring your things along.",
                Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
          }
        }
      }

      5 -> {
        // Slot roles differ again here: third is the Modifier and second is the click callback.
        SourceLine(first as String, fourth as String, fifth as ImageBitmap?, third as Modifier,
            second as () -> Unit)
      }

      6 -> {
        Line(first as LineState, third as Modifier, second as () -> Unit, fourth as () -> Unit,
            fifth as () -> Unit)
      }

      7 -> {
        Kit.CommandToast(first as String, third as Modifier, second as () -> Unit, fourth as () -> Unit,
            fifth as () -> Unit)
      }

      8 -> {
        // The map in second holds the password hints, and the callbacks are passed in the slot
        // order fourth, fifth, then third.
        MergeOpened(first as MergeRow, second as SnapshotStateMap<String, String>,
            fourth as (Any?, Any?) -> Unit, fifth as (Any?, Any?) -> Unit, third as (Any?) -> Unit)
      }

      else -> {
        val generator = first as GeneratorState
        val length = generator.length
        val onLength = third as (Int) -> Unit
        val regenerate = second as () -> Unit
        val onSymbols = fourth as (Boolean) -> Unit
        val onDigits = fifth as (Boolean) -> Unit
        // Visibility is local to this composition and starts hidden on each new composition.
        val shown = remember { mutableStateOf(false) }
        Column {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // A 32-character password shows 20 dots and a 12-character one shows 12. The real text
            // is used only when shown is true.
            val password = generator.password
            // Hidden passwords show at most 20 dots.
            Text(if (!shown.value) "\u2022".repeat(minOf(password.length, 20)) else password,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.secret)
            // The first icon flips shown, and its icon and label follow the current state.
            EndIcon(if (shown.value) "visibility_off" else "visibility", if (shown.value) "Hide" else "Show",
                Color.Transparent, { shown.value = !shown.value })
            EndIcon("refresh", "New password", Color.Transparent, regenerate)
          }
          Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Length", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // Tabular figures give every digit the same width, so the text does not shift as the
            // length changes.
            Text(length.toString(),
                style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"))
          }
          // The slider runs from 8 to 64, and each move is rounded before it reaches onLength. For
          // example, 12.6 sends 13. The thumb follows generator.length, so it only moves once the
          // caller updates that value.
          Slider(length.toFloat(), { onLength(it.roundToInt()) }, valueRange = 8f..64f)
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Symbols", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Switch(generator.symbols, onSymbols)
          }
          Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Digits", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Switch(generator.digits, onDigits)
          }
        }
      }
    }
  }

  /**
   * Handles one drag event. The Ref holders in first, second and fourth are shared across calls,
   * so the recorded positions, the running total and the started flag persist from one event to
   * the next.
   */
  @Suppress("UNCHECKED_CAST")
  private fun onDrag(change: PointerInputChange, dragAmount: Float) {
    val tracker = first as Ref.ObjectRef<VelocityTracker>
    val total = second as Ref.FloatRef
    val started = fourth as Ref.BooleanRef
    val sheet = fifth as ShellSheetState?
    val scope = third as PointerInputScope
    // Consuming the change stops other pointer handlers from acting on the same event.
    change.consume()
    tracker.element.addPosition(change.uptimeMillis, change.position)
    // total adds up every delta since the gesture began, including deltas from before the sheet
    // started moving.
    total.element += dragAmount
    val dragged = total.element
    if (!started.element && sheet != null) {
      // An upward drag past half the touch slop starts moving the sheet.
      if (dragged < -scope.viewConfiguration.touchSlop / 2f) {
        // Example with a touch slop of 8 px: the threshold is -4. Deltas of -3 then -2 give a
        // total of -5, so this call starts the gesture. Downward or smaller drags never start it.
        started.element = true
        // A sheet that cannot rise, or is fixed, still counts as started and still receives
        // dragBy; only the setup below is skipped.
        if (sheet.canRise && !sheet.fixed) {
          // The layer is checked twice. onCover runs first, and the layer becomes Things
          // afterwards only if it is still None.
          if (sheet.layer == SheetLayer.None) {
            sheet.onCover()
          }
          sheet.job?.cancel()
          if (sheet.layer == SheetLayer.None) {
            sheet.layer = SheetLayer.Things
          }
          // An existing drag position is kept. Otherwise it starts from rowTop, or from screenH
          // when rowTop is null.
          sheet.dragAt = sheet.dragAt ?: sheet.rowTop ?: sheet.screenH
        }
        // The whole accumulated total, -5 in the example, is applied at once. The return keeps
        // this event's delta from being applied a second time below.
        sheet.dragBy(total.element)
        return
      }
    }
    // After the gesture starts, each later event moves the sheet by its own delta only. With a
    // null sheet, positions and totals are still recorded but nothing moves.
    if (started.element && sheet != null) {
      sheet.dragBy(dragAmount)
    }
  }
}
