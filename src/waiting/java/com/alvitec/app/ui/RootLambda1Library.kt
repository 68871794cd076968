/*
 * Bodies of the Compose, WorkManager and emoji libraries that R8 merged into RootLambda1 (ids 1 to
 * 13): scrolling into view, lazy-list keys, bring-into-view rects, sheet motion and expansion, a
 * tooltip's dismissal, composer and slot-table traces, awaiter cancellation, ruler scopes, layer
 * outlines, view listeners and worker progress. They call members the libraries keep internal or
 * private, so this file stays out of the build; the libraries run their own copies. Beside them
 * stand two compiled twins: ids 15 and 16 answer a prompt through the local close() of
 * Prompts.askApp, whose source runs in Prompts, and id 26 says "Mic on" after a delegate that no
 * file of the first commit holds.
 */
package com.alvitec.app.ui

import com.alvitec.app.browser.Prompts
import com.alvitec.app.qa.QaQueueDb
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

import com.alvitec.app.Parts
import android.content.Context
import android.view.View
import androidx.camera.camera2.`Camera2Config$Companion$$ExternalSyntheticLambda0`
import androidx.collection.MutableObjectIntMap
import androidx.collection.MutableScatterMap
import androidx.collection.ObjectIntMapKt
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.foundation.internal.InlineClassHelperKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.DefaultLazyKey
import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazyLayoutNearestRangeState
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.material3.`BottomSheetKt$BottomSheetImpl$6$1$1$1$1`
import androidx.compose.material3.`ScrimKt$$ExternalSyntheticLambda0`
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda6`
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.SlotReader
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.ChangeList
import androidx.compose.runtime.composer.gapbuffer.changelist.OperationErrorContext
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.ComposeStackTraceFrame
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.`AndroidGraphicsContext$2`
import androidx.compose.ui.layout.VerticalRuler
import androidx.compose.ui.node.LookaheadCapablePlaceable
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.unit.IntSize
import androidx.emoji2.text.EmojiProcessor
import androidx.work.Data
import androidx.work.Logger
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkProgress
import androidx.work.impl.utils.WorkProgressUpdater
import com.alvitec.core.browser.Refs
import com.alvitec.core.sheet.Sheet
import java.util.UUID
import kotlin.TuplesKt
import kotlin.UnsignedKt
import kotlin.enums.EnumEntriesKt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The library body for [classId], over the same three slots RootLambda1 holds. */
@Suppress("UNCHECKED_CAST")
internal fun rootLambda1Library(classId: Int, arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        return when (classId) {
            1 -> {
                // Runs after a scroll step. It settles bring-into-view requests that no longer
                // need scrolling, stops following the focused child once that child is fully
                // visible, then writes the next scroll delta into the animation state.
                val node = arg0 as ContentInViewNode
                val state = arg1 as UpdatableAnimationState
                val spec = arg2 as BringIntoViewSpec
                val bringIntoViewRequests = node.bringIntoViewRequests
                // Resume every pending request whose bounds are already fully visible.
                while (true) {
                    // Requests are read from the end of the vector, so the most recently added one
                    // is checked first. The loop stops at the first request whose bounds are known
                    // but not fully visible, leaving it and all earlier ones pending. A request
                    // whose bounds lambda returns null counts as done and is resumed.
                    val beyondBoundsItems = bringIntoViewRequests.beyondBoundsItems
                    var size = beyondBoundsItems.size
                    if (size == 0) {
                        break
                    }
                    if (size == 0) {
                        `Camera2Config$Companion$$ExternalSyntheticLambda0`.m("MutableVector is empty.")
                        return null
                    }
                    size--
                    val rect = (beyondBoundsItems.content[size] as ContentInViewNode.Request).currentBounds
                        .invoke() as Rect?
                    if (if (rect == null) false
                        else !ContentInViewNode.`isMaxVisible__EQwtKw$default`(node, rect, 0L, 0L, 3)
                    ) {
                        break
                    }
                    // The request is removed before its continuation resumes, so resumed code
                    // never sees it still queued.
                    val remaining = bringIntoViewRequests.beyondBoundsItems
                    (remaining.removeAt(remaining.size - 1) as ContentInViewNode.Request).continuation
                        .resumeWith(Result.success(Unit))
                }
                // Focus tracking ends only when the focused rect exists and is fully visible. A
                // null rect leaves tracking on.
                if (node.trackingFocusedChild) {
                    val rect = node.getFocusedRect.invoke() as Rect?
                    if (rect != null && ContentInViewNode.`isMaxVisible__EQwtKw$default`(node, rect, 0L, 0L, 3)) {
                        node.trackingFocusedChild = false
                    }
                }
                // Computed only after the request vector and the tracking flag have been updated,
                // so it sees their new values.
                state.value = ContentInViewNode.`_access$calculateScrollDelta_I_oMVgE`(node, spec, 0L)
                Unit
            }
            2 -> {
                // Builds an item provider for the current interval content. Its key-to-index map
                // is limited to the list's nearest range of indices rather than the whole list.
                val state = arg0 as DerivedSnapshotState<*>
                val listState = arg1 as LazyListState
                val itemScope = arg2 as LazyItemScopeImpl
                val content = state.value as LazyListIntervalContent
                val nearestRange = (listState.scrollPosition.nearestRangeState as LazyLayoutNearestRangeState)
                    .value as IntRange
                // keyIndexMap keeps three things: the key-to-index map in byElement, the keys by
                // position in targets, and the first covered index in next. The key at index i is
                // therefore targets[i - next].
                val keyIndexMap = Refs(2)
                val intervals = content.intervals
                val first = nearestRange.first
                if (first < 0) {
                    InlineClassHelperKt.throwIllegalStateException("negative nearestRange.first")
                }
                // The range end is clamped to the last valid item index, with intervals.next
                // serving as the item count. Example: a nearest range of 40..60 over 50 items
                // gives last = 49.
                val last = Math.min(nearestRange.last, intervals.next - 1)
                // An empty or fully out-of-range window produces an empty map, no keys and next =
                // 0.
                if (last < first) {
                    keyIndexMap.byElement = ObjectIntMapKt.EmptyObjectIntMap
                    keyIndexMap.targets = arrayOfNulls<Any>(0)
                    keyIndexMap.next = 0
                } else {
                    val count = last - first + 1
                    keyIndexMap.targets = arrayOfNulls<Any>(count)
                    keyIndexMap.next = first
                    val map = MutableObjectIntMap<Any>(count)
                    val byElement = intervals.byElement as MutableVector<*>
                    if (first < 0 || first >= intervals.next) {
                        InlineClassHelperKt.throwIndexOutOfBoundsException("Index " + first + ", size "
                                + intervals.next)
                    }
                    if (last < 0 || last >= intervals.next) {
                        InlineClassHelperKt.throwIndexOutOfBoundsException("Index " + last + ", size "
                                + intervals.next)
                    }
                    if (last < first) {
                        InlineClassHelperKt.throwIllegalArgumentException("toIndex (" + last
                                + ") should be not smaller than fromIndex (" + first + ")")
                    }
                    // Finds the interval that holds index first by binary search. The loop then
                    // walks forward through consecutive intervals until their start passes last.
                    var intervalIndex = LazyLayoutKt.`_access$binarySearch`(first, byElement)
                    var startIndex = (byElement.content[intervalIndex] as IntervalList.Interval<*>).startIndex
                    // Record a key for every index of the nearest range, interval by interval.
                    while (startIndex <= last) {
                        val interval = byElement.content[intervalIndex] as IntervalList.Interval<*>
                        val item = interval.value as EmojiProcessor
                        val size = interval.size
                        val keyFactory = item.mSpanFactory as Function1<Int, Any?>?
                        val intervalStart = interval.startIndex
                        // Only the overlap of this interval with first..last gets keys. Example:
                        // an interval starting at 30 with size 15 and a window of 40..49 keys
                        // positions 40 to 44.
                        var position = Math.max(first, intervalStart)
                        val end = Math.min(last, intervalStart + size - 1)
                        if (position <= end) {
                            while (true) {
                                // The key factory receives the index inside the interval; with no
                                // factory, a DefaultLazyKey of the global position is used. If a
                                // key repeats, map keeps the later index, but targets still holds
                                // the key at both positions.
                                val key = keyFactory?.invoke(position - intervalStart) ?: DefaultLazyKey(position)
                                map.set(key, position)
                                (keyIndexMap.targets as Array<Any?>)[position - keyIndexMap.next] = key
                                if (position == end) {
                                    break
                                }
                                position++
                            }
                        }
                        // startIndex moves by the interval size, so the loop ends once the next
                        // interval would start beyond last.
                        startIndex += size
                        intervalIndex++
                    }
                    keyIndexMap.byElement = map
                }
                val provider = LazyListItemProviderImpl()
                provider.state = listState
                provider.intervalContent = content
                provider.itemScope = itemScope
                provider.keyIndexMap = keyIndexMap
                provider
            }
            3 -> {
                // Returns the local rect moved by the responder's relocation offset, negated as
                // noted below. The result is null when no local rect can be computed.
                val node = arg0 as BringIntoViewResponderNode
                val rect = BringIntoViewResponderNode.`bringIntoView$localRect`(
                    node,
                    arg1 as NodeCoordinator,
                    arg2 as `Recomposer$$ExternalSyntheticLambda6`
                )
                var result: Rect? = null
                if (rect != null) {
                    val responder = node.responder
                    // A viewport size equal to -1 marks a responder that hasn't been placed yet.
                    // In that case the code throws instead of computing an offset.
                    if (IntSize.equals_impl0(responder.viewportSize, -1L)) {
                        InlineClassHelperKt.throwIllegalStateException("Expected BringIntoViewRequester to not be used before parents are placed.")
                    }
                    // The xor negates both packed components of the offset.
                    result = rect.translate_k_4lQ0M(
                        responder.relocationOffset_fbGrOKE(
                            rect,
                            responder.`getViewportSizeOrZero_YbymL2g$foundation`(),
                            0L
                        ) xor 0x8000000080000000UL.toLong()
                    )
                }
                result
            }
            4 -> {
                // Replaces both the show and the hide motion specs on the sheet state in one step.
                val state = arg0 as SheetState
                state.showMotionSpec = arg1 as FiniteAnimationSpec<Float>
                state.hideMotionSpec = arg2 as FiniteAnimationSpec<Float>
                Unit
            }
            5 -> {
                // Asks the sheet's confirmValueChange whether expanding is allowed, and only then
                // launches the expand coroutine on target. It returns true either way, so the
                // caller sees the action as handled even when expanding was refused.
                val state = arg0 as SheetState
                val scope = arg1 as CoroutineScope
                val target = arg2 as SheetState
                if (state.confirmValueChange.invoke(SheetValue.Expanded) as Boolean) {
                    scope.launch(
                        block = `BottomSheetKt$BottomSheetImpl$6$1$1$1$1`(target, null, 4)
                            as suspend CoroutineScope.() -> Unit
                    )
                }
                true
            }
            6 -> {
                // Dismisses a visible tooltip in a new coroutine and clears the shown flag at
                // once, without waiting for that coroutine. Nothing happens when the tooltip isn't
                // visible.
                val tooltip = arg0 as TooltipStateImpl
                val scope = arg1 as CoroutineScope
                val shown = arg2 as MutableState<Any?>
                if (tooltip.isVisible) {
                    scope.launch(
                        block = `LiveFillKt$LivePicker$1$1`(tooltip, null, 2) as suspend CoroutineScope.() -> Unit
                    )
                    shown.value = false
                }
                Unit
            }
            7 -> {
                // Temporarily swaps several composer fields: the change list, the reader, the node
                // count overrides, the provider updates and the implicit root flag. Each is
                // restored in its own finally block in reverse order, so every field returns to
                // its saved value however the body exits.
                val composer = arg0 as GapComposer
                val list = arg1 as ChangeList
                val reader = arg2 as SlotReader
                val changeListWriter = composer.changeListWriter
                val changeList = changeListWriter.changeList
                try {
                    changeListWriter.changeList = list
                    val previousReader = composer.reader
                    val nodeCountOverrides = composer.nodeCountOverrides
                    val providerUpdates = composer.providerUpdates
                    // Both fields stay cleared while the swapped reader is active. The saved
                    // values are put back only in the matching finally block below.
                    composer.nodeCountOverrides = null
                    composer.providerUpdates = null
                    try {
                        composer.reader = reader
                        val implicitRootStart = changeListWriter.implicitRootStart
                        try {
                            changeListWriter.implicitRootStart = false
                            // This path always ends in a NullPointerException.
                            throw NullPointerException()
                        } finally {
                            changeListWriter.implicitRootStart = implicitRootStart
                        }
                    } finally {
                        composer.reader = previousReader
                        composer.nodeCountOverrides = nodeCountOverrides
                        composer.providerUpdates = providerUpdates
                    }
                } finally {
                    changeListWriter.changeList = changeList
                }
            }
            8 -> {
                // Builds a ComposeStackTrace from two parts: frames traced from the slot writer's
                // current group, followed by frames built by the error context.
                val anchor = arg0 as GapAnchor?
                val writer = arg1 as SlotWriter
                val context = arg2 as OperationErrorContext
                if (anchor != null) {
                    // Moves the writer forward to the anchor's group before tracing, so the trace
                    // starts at the anchored group. With a null anchor, the trace starts wherever
                    // the writer currently stands.
                    writer.advanceBy(writer.anchorIndex(anchor) - writer.currentGroup)
                }
                val trace = UnsignedKt.buildTrace(writer, null, writer.currentGroup, null)
                val frame = trace.lastOrNull() as ComposeStackTraceFrame?
                val groupOffset: Int? = frame?.groupOffset
                var frames = context.buildStackTrace(groupOffset)
                // If the writer trace ends in a frame with a group offset, the first context frame
                // is replaced. The new frame keeps that frame's group key, has a null second field
                // and carries the offset. An empty context list is left unchanged.
                if (groupOffset != null && !frames.isEmpty()) {
                    val head = frames.first()
                    val rest = frames.drop(1)
                    frames = listOf(ComposeStackTraceFrame(head.groupKey, null, groupOffset)) + rest
                }
                ComposeStackTrace(trace + frames, context.sourceInformationEnabled)
            }
            9 -> {
                // Cancels the awaiter, then changes the counter held in builder.headers with a
                // compare-and-set loop. The loop retries until the write succeeds, so a concurrent
                // change to the counter is re-read rather than lost.
                val awaiter = arg0 as AwaiterQueue.Awaiter
                val builder = arg1 as Parts
                val ref = arg2 as Ref.IntRef
                awaiter.cancel()
                val counter = builder.headers as AtomicInt
                val expected = ref.element
                var current: Int
                // Decrement only while the bits from 27 on still hold the expected value.
                do {
                    current = counter.get()
                } while (!counter.compareAndSet(
                        current,
                        if (((current ushr 27) and 0xf) == expected) current - 1 else current
                    )
                )
                Unit
            }
            10 -> {
                // Runs block with a ruler scope cached per ruler on the placeable. The scope map
                // and the scope are created on first use, and later calls reuse the same objects.
                val block = arg0 as Function2<Any?, Any?, Any?>
                val ref = arg1 as Ref.ObjectRef<*>
                val ruler = arg2 as VerticalRuler
                val placeable = ref.element as LookaheadCapablePlaceable
                var map = placeable._rulerScopes
                if (map == null) {
                    map = MutableScatterMap()
                    placeable._rulerScopes = map
                }
                var scope = map.get(ruler)
                if (scope == null) {
                    scope = LookaheadCapablePlaceable.ResettableRulerScope(placeable)
                    map.set(ruler, scope)
                }
                val rulerScope = scope as LookaheadCapablePlaceable.ResettableRulerScope
                // Reset before each run, so any value it holds afterwards comes from this run of
                // block.
                rulerScope.coordinatesAccessed = false
                block.invoke(rulerScope, ruler)
                Unit
            }
            11 -> {
                // Runs the layer block against the shared graphicsLayerScope and computes the
                // resulting outline. The coordinator's cached shape, clip and outline bounds are
                // updated only when one of them changed.
                val block = arg0 as Function1<Any?, Any?>
                val coordinator = arg1 as NodeCoordinator
                val ref = arg2 as Ref.BooleanRef
                val layerScope = NodeCoordinator.graphicsLayerScope
                block.invoke(layerScope)
                val sameShape = coordinator.lastShape == layerScope.shape
                val clipChanged = coordinator.lastClip != layerScope.clip
                val outline = layerScope.shape.createOutline_Pq9zytI(
                    layerScope.size,
                    layerScope.layoutDirection,
                    layerScope.graphicsDensity
                )
                layerScope.outline = outline
                val sameBounds = coordinator.graphicsOutlineBoundsCache == outline?.bounds
                // Tells the caller only whether the outline bounds differ from the cached bounds,
                // independent of any shape or clip change.
                ref.element = !sameBounds
                if (!sameShape || clipChanged || !sameBounds) {
                    coordinator.lastShape = layerScope.shape
                    coordinator.lastClip = layerScope.clip
                    val currentOutline = layerScope.outline
                    var rect = Rect.Zero
                    // A null outline caches Rect.Zero as its bounds.
                    coordinator.graphicsOutlineBoundsCache = currentOutline?.bounds ?: rect
                    val roundedOutline = layerScope.outline
                    if (roundedOutline != null) {
                        val bounds = roundedOutline.bounds
                        if (bounds != null) {
                            val rounded = EnumEntriesKt.roundToIntRect(bounds)
                            // lastOutlineBounds gets the outline bounds rounded to whole pixels
                            // through roundToIntRect. With no outline or no bounds, it stays
                            // Rect.Zero.
                            rect = Rect(
                                rounded.left.toFloat(),
                                rounded.top.toFloat(),
                                rounded.right.toFloat(),
                                rounded.bottom.toFloat()
                            )
                        }
                    }
                    coordinator.lastOutlineBounds = rect
                    // Semantics are invalidated only if the block had already run before this
                    // call. Even then, it happens only when clipping changed, or when the shape
                    // changed while clipping is on. The first run never invalidates.
                    if (coordinator.wasLayerBlockInvoked && (clipChanged || coordinator.lastClip && !sameShape)) {
                        coordinator.layoutNode.`invalidateSemantics$ui`()
                    }
                }
                coordinator.wasLayerBlockInvoked = true
                Unit
            }
            12 -> {
                // Detaches two listeners from the view: the attach-state listener and the
                // pooling-container listener.
                val view: View = arg0 as AbstractComposeView
                val listener = arg1 as `AndroidGraphicsContext$2`
                val poolingListener = arg2 as `Camera2Config$Companion$$ExternalSyntheticLambda0`
                view.removeOnAttachStateChangeListener(listener)
                UnsignedKt.getPoolingContainerListenerHolder(view).listeners.remove(poolingListener)
                Unit
            }
            13 -> {
                // Writes a worker's progress inside one database transaction. The progress row is
                // inserted only while the work spec is RUNNING; otherwise a warning is logged and
                // the transaction still commits.
                val updater = arg0 as WorkProgressUpdater
                val id = arg1 as UUID
                val data = arg2 as Data
                val workSpecId = id.toString()
                val logger = Logger.LogcatLogger.get()
                val tag = WorkProgressUpdater.TAG
                logger.debug(tag, "Updating progress for " + id + " (" + data + ")")
                val workDatabase = updater.mWorkDatabase
                workDatabase.beginTransaction()
                try {
                    val workSpec = workDatabase.workSpecDao().getWorkSpec(workSpecId)
                        ?: throw IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                    if (workSpec.state == WorkInfo.State.RUNNING) {
                        val progress = WorkProgress()
                        progress.workSpecId = workSpecId
                        progress.progress = data
                        val dao = workDatabase.workProgressDao()
                        val database = dao.__db
                        val insert = `ScrimKt$$ExternalSyntheticLambda0`(25)
                        insert.`f$0` = dao
                        insert.`f$1` = progress
                        TuplesKt.performBlocking(database, false, true, insert)
                    } else {
                        Logger.LogcatLogger.get()
                            .warning(
                                tag,
                                "Ignoring setProgressAsync(...). WorkSpec (" + workSpecId
                                        + ") is not in a RUNNING state."
                            )
                    }
                    workDatabase.setTransactionSuccessful()
                } catch (e: Throwable) {
                    Logger.LogcatLogger.get().error(tag, "Error updating Worker progress", e)
                    throw e
                } finally {
                    // Always ends the transaction. It commits only if setTransactionSuccessful was
                    // reached.
                    workDatabase.internalEndTransaction()
                }
                // This branch returns null rather than Unit.
                null
            }
            15, 16 -> {
                // Both ids share one body. onClose runs only when Prompts.askApp$close returns
                // true for the given prompts and reference.
                val onClose = arg0 as `LivePageKt$$ExternalSyntheticLambda4`
                if (Prompts.`askApp$close`(arg1 as Prompts, arg2 as Ref.ObjectRef<*>)) {
                    onClose.invoke()
                }
                Unit
            }
            26 -> {
                // Invokes the db delegate function first. It then launches a coroutine that shows
                // the Mic on message in the snackbar.
                val db = arg0 as QaQueueDb
                val scope = arg1 as CoroutineScope
                val snackbar = arg2 as SnackbarHostState
                (db.`db$delegate` as Function0<*>).invoke()
                say(scope, snackbar, "Mic on")
                Unit
            }
            else -> null
        }
}
