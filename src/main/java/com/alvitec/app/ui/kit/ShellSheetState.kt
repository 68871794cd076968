/*
 * Tracks a bottom sheet's vertical position in screen pixels, where larger y is lower, against
 * three resting stops, and which layers the sheet shows. Drags reach dragBy directly or through
 * the nested scroll connection. release then picks a stop from the drag position and fling
 * velocity, and settle commits that stop and springs a shift back to zero inside scope. show moves
 * the sheet programmatically through the same settle path. Every lateinit state holder, scope,
 * onStop and onCover must be assigned before any member is read.
 */
package com.alvitec.app.ui.kit

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Position, resting stop and visible layers of the shell's bottom sheet.
class ShellSheetState {
    /**
     * A closed sheet showing nothing, whose settle animations run in [scope]. The stop and cover
     * callbacks do nothing until the wiring sets its own.
     */
    constructor(scope: CoroutineScope) {
        this.scope = scope
        stopState = mutableStateOf(SheetStop.Closed)
        layerState = mutableStateOf(SheetLayer.None)
        dragAtState = mutableStateOf(null)
        canRiseState = mutableStateOf(false)
        fixedState = mutableStateOf(false)
        formInsetState = mutableFloatStateOf(0f)
        screenHState = mutableFloatStateOf(0f)
        thingsHState = mutableFloatStateOf(0f)
        fullTopState = mutableFloatStateOf(0f)
        shiftState = mutableFloatStateOf(0f)
        onStop = {}
        onCover = {}
    }

    lateinit var stopState: MutableState<SheetStop>
    var stop: SheetStop
        get() = stopState.value
        set(value) { stopState.value = value }

    lateinit var layerState: MutableState<SheetLayer>
    var layer: SheetLayer
        get() = layerState.value
        set(value) { layerState.value = value }
    /**
     * Non-null only while a drag is in progress. It then overrides the rest-plus-shift position,
     * and settle clears it.
     */
    lateinit var dragAtState: MutableState<Float?>
    var dragAt: Float?
        get() = dragAtState.value
        set(value) { dragAtState.value = value }
    /**
     * While false, show ignores requests for SheetStop.Things.
     */
    var canRise: Boolean
        get() = canRiseState.value
        set(value) { canRiseState.value = value }
    lateinit var canRiseState: MutableState<Boolean>
    lateinit var fixedState: MutableState<Boolean>
    /**
     * When true, dragBy ignores input and release can only choose Full.
     */
    var fixed: Boolean
        get() = fixedState.value
        set(value) { fixedState.value = value }

    lateinit var formInsetState: MutableFloatState
    var formInset: Float
        get() = formInsetState.floatValue
        set(value) { formInsetState.floatValue = value }
    lateinit var screenHState: MutableFloatState
    var screenH: Float
        get() = screenHState.floatValue
        set(value) { screenHState.floatValue = value }
    lateinit var thingsHState: MutableFloatState
    var thingsH: Float
        get() = thingsHState.floatValue
        set(value) { thingsHState.floatValue = value }
    lateinit var fullTopState: MutableFloatState
    /**
     * Smallest y the sheet can reach. Closed rests at screenH.
     */
    var fullTop: Float
        get() = fullTopState.floatValue
        set(value) { fullTopState.floatValue = value }

    lateinit var shiftState: MutableFloatState
    /**
     * Offset from the rest of the current stop. settle sets it so the sheet starts where it was,
     * then animates it to 0.
     */
    var shift: Float
        get() = shiftState.floatValue
        set(value) { shiftState.floatValue = value }
    var rowTop: Float? = null
    /** Where the page row was last placed in the root; its top is the [rowTop] a row drag starts from. */
    var boundsInRoot: Rect? = null
        set(value) { field = value; rowTop = value?.top }
    lateinit var scope: CoroutineScope
    lateinit var onStop: (SheetStop) -> Unit
    lateinit var onCover: () -> Unit
    /**
     * The running settle coroutine. dragBy and settle cancel it so that only one writer updates
     * shift.
     */
    var job: Job? = null

    // Lists scroll inside the sheet: drags a list leaves over move the sheet
    // instead. Only a sheet that is already showing can be dragged.
    val nested = object : NestedScrollConnection {

        // If the sheet was being dragged, its fling velocity goes to release and is consumed
        // entirely, so the list does not fling as well.
        override suspend fun onPreFling(available: Velocity): Velocity {
            if (dragAt == null) return Velocity.Zero
            release(available.y)
            return available
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // A downward drag the list didn't use moves the sheet down.
            if (available.y > 0f && source == NestedScrollSource.Drag && !fixed) {
                dragBy(available.y)
                // Consumes only the vertical part that moved the sheet.
                return available.copy(x = 0f)
            }
            return Offset.Zero
        }

        override fun onPreScroll(
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // While the sheet is being dragged, an upward drag raises it
            // until it reaches the full top.
            if (
                available.y < 0f &&
                source == NestedScrollSource.Drag &&
                dragAt != null &&
                dragAt!! > fullTop
            ) {
                // Runs before the list scrolls. For example, with dragAt 300, fullTop 100 and dy
                // -50, the sheet moves to 250 and the list gets nothing.
                dragBy(available.y)
                return available.copy(x = 0f)
            }
            return Offset.Zero
        }
    }

    val showing: Boolean
        get() = layer != SheetLayer.None

    // The drag position if dragging, else the resting position plus the current shift.
    internal val position: Float
        get() = dragAt ?: (rest(stop) + shift)

    fun dragBy(dy: Float) {
        if (fixed || !showing) return
        // Stops any settle animation mid-way. Starting from position, which includes the current
        // shift, lets the drag pick up exactly where the animation was.
        job?.cancel()
        // With position 900, dy 200 and screenH 1000, y clamps to 1000.
        val y = ((dragAt ?: position) + dy).coerceIn(fullTop, screenH)
        dragAt = y
        // Pulling the hub up past its rest brings the form in above it.
        if (layer == SheetLayer.Things && y < rest(SheetStop.Things) - 1f) {
            layer = SheetLayer.Both
        }
    }


    fun release(velocity: Float) {
        val pos = dragAt ?: return
        val stops = when {
            fixed -> listOf(SheetStop.Full)
            layer == SheetLayer.Things || layer == SheetLayer.Both ->
                listOf(SheetStop.Closed, SheetStop.Things, SheetStop.Full)
            else -> listOf(SheetStop.Closed, SheetStop.Full)
        }
        // In the AlviTec layer the position is offset by formInset before it
        // is compared with the stops.
        val adj = if (layer == SheetLayer.AlviTec) formInset else 0f
        // Each stop's top as the sheet draws it: Full sits lower by the same inset.
        val top = ShellSheetListener(3, this)
        val effective: (SheetStop) -> Float = { top(it) as Float }
        // Example with stops Closed 1000, Things 600 and Full 100. At y 700 with velocity -1500,
        // the stops above 699 are 600 and 100, and the nearest of them is Things. With velocity
        // 1500, only Closed lies below 701. A slow release at y 400 has distances 600, 200 and
        // 300, so it picks Things.
        val y = pos + adj
        val target = when {
            // A fast fling goes to the next stop in its direction, or the
            // last one that way; otherwise snap to the nearest stop.
            velocity < -1200f -> stops.filter { effective(it) < y - 1f }
                .maxByOrNull(effective) ?: stops.minBy(effective)
            velocity > 1200f -> stops.filter { effective(it) > y + 1f }
                .minByOrNull(effective) ?: stops.maxBy(effective)
            else -> stops.minBy { abs(effective(it) - y) }
        }
        // Going full from the hub keeps the hub and brings the form in with it.
        if (target == SheetStop.Full && layer == SheetLayer.Things) {
            layer = SheetLayer.Both
        }
        settle(target, velocity)
    }


    /**
     * Returns the resting y for a stop. Larger values sit lower on screen.
     */
    internal fun rest(stop: SheetStop): Float = when (stop) {
        SheetStop.Closed -> screenH
        // Things rests its list's height above the bottom, but never above the full top.
        SheetStop.Things -> (screenH - thingsH).coerceAtLeast(fullTop)
        SheetStop.Full -> fullTop
    }


    fun settle(target: SheetStop, velocity: Float) {
        // Read before dragAt is cleared, so it still holds the drag position.
        val from = position
        dragAt = null
        job?.cancel()
        val stopChanged = target != stop
        stop = target
        // Report the stop when it changes, and always when closing.
        if (stopChanged || target == SheetStop.Closed) onStop(target)
        // The sheet keeps its current place by shifting off the new rest,
        // then the shift springs back to 0.
        job = scope.launch {
            if (target == SheetStop.Things && thingsH == 0f) {
                // The hub's rest depends on its list height; wait until the
                // list has been measured.
                shift = from - rest(target)
                // Suspends until the list reports a positive height. The shift set above keeps the
                // sheet in place meanwhile.
                snapshotFlow { thingsH }.first { it > 0f }
            }
            if (screenH == 0f) {
                // Screen not measured yet: there is no rest to animate toward.
                shift = 0f
            } else {
                // For example, from 700 toward the Things rest of 600, shift becomes 100 and
                // springs to 0, so the sheet glides up with no jump.
                shift = from - rest(target)
                animate(shift, 0f, velocity, spring(stiffness = 600f)) { value, _ -> shift = value }
            }
            // Reached only after the animation ends. If a new drag cancels the job, animate throws
            // and the layer is left as the drag set it.
            layer = when (target) {
                SheetStop.Closed -> SheetLayer.None
                SheetStop.Things -> SheetLayer.Things
                SheetStop.Full -> SheetLayer.AlviTec
            }
        }
    }


    fun show(target: SheetStop) {
        // Returns early when already resting at the target, or when Things is requested while
        // canRise is false.
        if ((target == stop && dragAt == null) ||
            (target == SheetStop.Things && !canRise)
        ) return
        // Opening from nothing starts from the closed rest.
        if (stop == SheetStop.Closed && layer == SheetLayer.None) {
            // Runs only when opening from a fully hidden sheet, before the layer changes.
            onCover()
            shift = 0f
            stop = SheetStop.Closed
        }
        layer = when (target) {
            // Closing keeps the layer on screen while it slides away.
            SheetStop.Closed -> layer
            SheetStop.Things -> SheetLayer.Things
            SheetStop.Full -> when (layer) {
                // From the hub, going full shows both layers.
                SheetLayer.Things, SheetLayer.Both -> SheetLayer.Both
                else -> SheetLayer.AlviTec
            }
        }
        settle(target, 0f)
    }

}
