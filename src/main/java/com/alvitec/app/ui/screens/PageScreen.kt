/*
 * The browser page itself: the page's view (a tab's WebView band or a written page) fills the
 * screen, with the load error over it, and below it the sign-in line, the status line, the fill
 * strip and the page bar (or the find bar while find is open). A hidden page shows only its
 * placed mark, which a tap brings back and a sideways drag moves to the other edge. The shield's
 * warning is drawn over everything. Drags up on the page bar pull the shell's sheet.
 */
package com.alvitec.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.PageFind
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.kit.FillOption
import com.alvitec.app.ui.kit.FillStrip
import com.alvitec.app.ui.kit.Kit.HiddenMark
import com.alvitec.app.ui.kit.Kit.PageBarFind
import com.alvitec.app.ui.kit.Line
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.kit.WorkLambda0
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One page from its [state]: [content] is the page's view. [pictures] holds the page's callbacks
 * in its page role (kind 4: open tasks or back, open the sheet, close the sheet or a new site,
 * stop or copy, show documents or unhide, the bar's word, and the mark's side). The line
 * callbacks answer the status line ([onLine] its action, [onDismissLine] its dismiss), the
 * vault's sign-in line ([onSignIn], [onSignInDismiss], [onPicker] on a tap) and the fill strip
 * ([onFill] a pick, [onFillDismiss]); the vault's handlers come as plain Java functions, so their
 * results are not read. The warning's buttons close the page ([onClose]), fold its
 * details ([onDetails]) and continue anyway ([onContinue]); the load error retries ([onRetry]) or
 * searches ([onSearch]). [onFrames] hears the page view's height in pixels.
 */
@Composable
fun PageScreen(
    state: PageState,
    pictures: PagePictures,
    find: PageFind? = null,
    onLine: () -> Unit = {},
    onFillDismiss: () -> Any? = {},
    onDismissLine: () -> Unit = {},
    onSignIn: () -> Any? = {},
    onSignInDismiss: () -> Any? = {},
    onFill: (FillOption) -> Any? = {},
    onPicker: () -> Any? = {},
    onClose: () -> Unit = {},
    onDetails: () -> Unit = {},
    onContinue: () -> Unit = {},
    onSearch: () -> Unit = {},
    onRetry: () -> Unit = {},
    onFrames: (Int) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val ground = state.pageColor ?: MaterialTheme.colorScheme.surface
    Box(Modifier.fillMaxSize().background(ground)) {
        // A page that draws under the controls takes the whole screen and the controls float over
        // it; otherwise the page ends where the controls begin.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { onFrames(it.height) }) {
                content()
                state.error?.let { LoadError(it, onRetry, onSearch) }
            }
            if (!state.under) PageControls(state, pictures, find, onLine, onFillDismiss, onDismissLine, onSignIn, onSignInDismiss, onFill, onPicker)
        }
        if (state.under) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                PageControls(state, pictures, find, onLine, onFillDismiss, onDismissLine, onSignIn, onSignInDismiss, onFill, onPicker)
            }
        }
        // A hidden page keeps only its mark at the chosen edge.
        if (state.hidden) PlacedMark(state, pictures)
        state.warning?.let { SecurityWarning(it, onClose, onDetails, onContinue) }
    }
}

// The lines, the fill strip and the bar under the page; the bar gives way to the find bar while
// find is open, and to nothing while the page is hidden.
@Composable
private fun PageControls(
    state: PageState,
    pictures: PagePictures,
    find: PageFind?,
    onLine: () -> Unit,
    onFillDismiss: () -> Any?,
    onDismissLine: () -> Unit,
    onSignIn: () -> Any?,
    onSignInDismiss: () -> Any?,
    onFill: (FillOption) -> Any?,
    onPicker: () -> Any?,
) = Column(Modifier.fillMaxWidth()) {
    state.signIn?.let { Line(it, onAction = { onSignIn() }, onDismiss = { onSignInDismiss() }, onOpen = { onPicker() }) }
    state.line?.let { Line(it, onAction = onLine, onDismiss = onDismissLine) }
    state.fill?.let { FillStrip(it, { option -> onFill(option) }, { onFillDismiss() }) }
    val found = state.find
    when {
        state.hidden -> {}
        // Previous and next search the same text again; the engine steps on to the next match.
        found != null && find != null ->
            PageBarFind(found.word, found.count, Modifier, find.start, { find.text(found.word) }, { find.text(found.word) }, find.close)
        else -> PageRow(state.row, pictures)
    }
}

/**
 * The mark of a hidden page inside [PlacedMark]'s box: at the bottom of the edge that
 * [PageState.markLeft] names, nudged by [hint] while dragged. A tap unhides the page (the
 * pictures' show role) and a drag past half the width moves the mark to the other edge.
 */
@Composable
fun BoxWithConstraintsScope.PlacedMarkContent(
    density: Density,
    state: PageState,
    hint: Animatable<Float, *>,
    scope: CoroutineScope,
    pictures: PagePictures,
) {
    @Suppress("UNCHECKED_CAST")
    val unhide = pictures.pictures as () -> Unit
    @Suppress("UNCHECKED_CAST")
    val setLeft = pictures.open as (Boolean) -> Unit
    val half = with(density) { maxWidth.toPx() } / 2f
    HiddenMark(
        Modifier
            .align(if (state.markLeft) Alignment.BottomStart else Alignment.BottomEnd)
            .padding(16.dp)
            .offset { IntOffset(hint.value.roundToInt(), 0) }
            .pointerInput(state.markLeft, half) {
                detectHorizontalDragGestures(
                    onDragEnd = {
                        // Past half the screen the mark changes sides; either way it springs home.
                        if (abs(hint.value) > half) setLeft(hint.value < 0f)
                        scope.launch { hint.animateTo(0f) }
                    },
                ) { change, amount ->
                    change.consume()
                    scope.launch { hint.snapTo(hint.value + amount) }
                }
            },
        state.row.live,
        unhide,
    )
}

/**
 * The page bar's touch handler: a drag up pulls the shell's [sheet] from the bar (the drag steps
 * of [WorkLambda0] kind 9, once past half the touch slop) and its release settles the sheet at a
 * stop with the fling's speed. Taps stay with the bar's own buttons, which call [pictures]; the
 * slop of the drag is the scope's own, so [touchSlop] is not read. Without a sheet the bar only
 * hears taps.
 */
@Suppress("UNUSED_PARAMETER")
fun pageRowPointerHandler(pictures: PagePictures, sheet: ShellSheetState?, touchSlop: Float) = PointerInputEventHandler {
    if (sheet == null) return@PointerInputEventHandler
    val tracker = Ref.ObjectRef<VelocityTracker>()
    val total = Ref.FloatRef()
    val started = Ref.BooleanRef()
    val step = WorkLambda0(9)
    step.first = tracker
    step.second = total
    step.third = this
    step.fourth = started
    step.fifth = sheet
    detectVerticalDragGestures(
        onDragStart = {
            tracker.element = VelocityTracker()
            total.element = 0f
            started.element = false
        },
        onDragEnd = {
            if (started.element) sheet.release(tracker.element.calculateVelocity().y)
        },
        onDragCancel = { if (started.element) sheet.release(0f) },
    ) { change, amount -> step(change, amount) }
}
