/*
 * Runs placement blocks for layouts and one cleanup step for recomposition, with classId choosing
 * the branch and primary, secondary and number carrying the captured inputs. Id 0 stacks two
 * placeables, id 1 places scrolled content, and id 2 updates a vertical scroller from the cursor
 * rectangle before placing the text. The last branch prunes the tracked reads of a recompose
 * scope. The casts fix which types each branch expects in primary and secondary.
 */
package com.alvitec.app.ui.kit

import androidx.collection.MutableObjectIntMap
import androidx.compose.foundation.ScrollNode
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.text.VerticalScrollLayoutModifier
import androidx.compose.foundation.text.getCursorRectInScroller
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.ui.layout.Placeable
import kotlin.math.MathKt

class RowsLambda12(val classId: Int) : (Any?) -> Any? {
    var primary: Any? = null
    var number: Int = 0
    var secondary: Any? = null

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val top = primary as Placeable
                val bottom = secondary as Placeable
                val scope = p1 as Placeable.PlacementScope
                with(scope) {
                    // Number is the top offset, and the bottom child starts right below the top
                    // one: number 8 and top height 40 put it at y 48.
                    top.place(0, number)
                    bottom.place(0, number + top.height)
                }
                return Unit
            }
            1 -> {
                val node = secondary as ScrollNode
                val placeable = primary as Placeable
                val scope = p1 as Placeable.PlacementScope
                var scroll = node.state.value
                // Scroll is clamped to the range 0..number and then negated: with number 100,
                // scroll 150 gives offset −100 and scroll −5 gives 0.
                if (scroll < 0) {
                    scroll = 0
                }
                val offset = -(if (scroll <= number) scroll else number)
                val isVertical = node.isVertical
                val xOffset = if (isVertical) 0 else offset
                val yOffset = if (isVertical) offset else 0
                // The flag is on only for this one placeRelativeWithLayer call and is reset right
                // after it.
                scope.motionFrameOfReferencePlacement = true
                with(scope) {
                    placeable.placeRelativeWithLayer(xOffset, yOffset)
                }
                scope.motionFrameOfReferencePlacement = false
                return Unit
            }
            2 -> {
                val modifier = secondary as VerticalScrollLayoutModifier
                val placeable = primary as Placeable
                val scope = p1 as Placeable.PlacementScope
                val cursorOffset = modifier.cursorOffset
                val scrollerPosition = modifier.scrollerPosition
                val transformedText = modifier.transformedText
                val proxy = modifier.textLayoutResultProvider()
                val cursorRect = scope.getCursorRectInScroller(
                    cursorOffset,
                    transformedText,
                    proxy?.value,
                    false,
                    placeable.width
                )
                // The scroller position is updated from the cursor rectangle, number and the
                // content height before placement reads its offset, so the content shifts up by
                // the new, rounded offset.
                scrollerPosition.update(Orientation.Vertical, cursorRect, number, placeable.height)
                with(scope) {
                    placeable.placeRelative(0, Math.round(-scrollerPosition.offset))
                }
                return Unit
            }
            else -> {
                // Drops the instances that were not read again under the current token
                val scope = primary as RecomposeScopeImpl
                val instances = secondary as MutableObjectIntMap<*>
                val composition = p1 as Composition
                // Pruning runs only if the scope's token still equals number, instances is still
                // the scope's tracked map and the composition is a CompositionImpl; otherwise
                // nothing changes.
                if (scope.currentToken == number && instances == scope.trackedInstances &&
                    composition is CompositionImpl
                ) {
                    val metadata = instances.metadata
                    val lastIndex = metadata.size - 2
                    if (lastIndex >= 0) {
                        var group = 0
                        while (true) {
                            var slot = metadata[group]
                            // Each long holds eight metadata bytes, and the test equals the mask
                            // only when every byte is empty or deleted, so such groups are
                            // skipped; a byte below 128 marks an occupied slot.
                            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // Count is 8 for earlier groups and 7 for the last one: with
                                // lastIndex 2, group 0 scans 8 bytes and group 2 scans 7.
                                val count = 8 - ((group - lastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    if ((slot and 0xffL) < 128L) {
                                        val index = (group shl 3) + j
                                        val instance = instances.keys[index]
                                        // An entry is stale when the token recorded for it differs
                                        // from number.
                                        val stale = instances.values[index] != number
                                        if (stale) {
                                            val observations = composition.observations
                                            MathKt.remove_impl(observations, instance, scope)
                                            // A derived state leaves derivedStates only once no
                                            // observation of it remains, but it is always removed
                                            // from the scope's tracked dependencies.
                                            if (instance is DerivedSnapshotState<*>) {
                                                if (!observations.containsKey(instance)) {
                                                    MathKt.removeScope_impl(composition.derivedStates, instance)
                                                }
                                                scope.trackedDependencies?.remove(instance)
                                            }
                                            instances.removeValueAt(index)
                                        }
                                    }
                                    // Shifting moves the next slot's byte into the low eight bits,
                                    // which keeps it in step with index = group × 8 + j.
                                    slot = slot shr 8
                                }
                                if (count != 8) {
                                    return Unit
                                }
                            }
                            if (group == lastIndex) {
                                return Unit
                            }
                            group++
                        }
                    }
                }
                return Unit
            }
        }
    }
}
