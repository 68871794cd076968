/*
 * Packs several layout-placement bodies and one state-read observer into a single (Any?) -> Any?
 * class. The constructor's classId picks the body, and the four arg fields carry its inputs, so
 * they must be set before invoke. Each body casts the fields to the types it expects, so a
 * mismatch throws a ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.alvitec.core.request

import androidx.collection.MutableObjectIntMap
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.CrossAxisAlignment
import androidx.compose.foundation.layout.RowColumnParentData
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.text.HorizontalScrollLayoutModifier
import androidx.compose.foundation.text.getCursorRectInScroller
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.internal.IntRef
import androidx.compose.runtime.snapshots.StateObject
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min
import kotlin.math.roundToInt

/** shared lambda class: classId selects the body */
class IndexLambda3(private val classId: Int) : (Any?) -> Any? {
  /**
   * What arg0 to arg2 hold depends on classId: placeables, a row policy, a scroll state, a derived
   * state, positions, a counter or maps.
   */
  var arg0: Any? = null
  var arg1: Any? = null
  var arg2: Any? = null
  /**
   * This is the cross-axis size for body 1, the field's visible width for body 2, the base level
   * for body 3 and the content height for the default body.
   */
  var arg3: Int = 0

  override fun invoke(p1: Any?): Any? { val a0 = arg0; val a1 = arg1; val a2 = arg2; val a3 = arg3; return when (classId) {
    1 -> {
      // places a row's children at their main-axis positions, aligned on the cross axis
      var childrenMainAxisSize = 0
      val scope = p1 as Placeable.PlacementScope
      for (child in a0 as Array<Placeable>) {
        // A child's own cross alignment overrides the row's vertical alignment.
        val crossAxisAlignment = (child.parentData as? RowColumnParentData)?.crossAxisAlignment
          as? CrossAxisAlignment.VerticalCrossAxisAlignment
        val childCrossPosition =
          if (crossAxisAlignment != null) crossAxisAlignment.vertical.align(child.height, a3)
          else (a1 as RowMeasurePolicy).verticalAlignment.align(child.height, a3)
        // Positions are looked up by child index, so a2 must hold one main-axis offset per child,
        // in child order.
        with(scope) { child.place((a2 as IntArray)[childrenMainAxisSize], childCrossPosition) }
        // This counts children and serves as the index into the positions.
        childrenMainAxisSize++
      }
      Unit
    }
    2 -> {
      // keeps the cursor visible in a horizontally scrolling text field
      val state = a0 as HorizontalScrollLayoutModifier
      val measure = a1 as MeasureScope
      val textPlaceable = a2 as Placeable
      val width = a3
      val result = p1 as Placeable.PlacementScope
      val cursorRectInScroller = result.getCursorRectInScroller(
        state.cursorOffset,
        state.transformedText,
        state.textLayoutResultProvider.invoke()?.value,
        measure.layoutDirection == LayoutDirection.Rtl,
        textPlaceable.width,
      )
      // The scroller is updated first, so the offset read next reflects the current cursor rect.
      state.scrollerPosition.update(Orientation.Horizontal, cursorRectInScroller, width, textPlaceable.width)
      val offset = state.scrollerPosition.offset
      // The text shifts left by the scrolled amount. For example, an offset of 12.6 places it at x
      // = -13.
      with(result) { textPlaceable.placeRelative((-offset).roundToInt(), 0) }
      Unit
    }
    3 -> {
      // records the read level of each state object a derived state reads
      val value = p1
      val parentObserver = a0 as DerivedSnapshotState<*>
      // A derived state reading its own value throws instead of being recorded.
      if (value !== parentObserver) {
        if (value is StateObject) {
          val countRef = a1 as IntRef
          val set = a2 as MutableObjectIntMap<Any>
          // The level is relative to the base. For example, countRef 5 with a base of 3 gives 2.
          val observation = countRef.element - a3
          // The smallest level seen is kept. An unseen object defaults to Int.MAX_VALUE, so its
          // first read is always stored.
          set.set(value, min(observation, set.getOrDefault(value, Int.MAX_VALUE)))
        }
        Unit
      } else {
        error("A derived state calculation cannot read itself")
      }
    }
    else -> {
      // Every placeable goes to the left edge. Only bottom placeables are moved down, to
      // contentHeight.
      val r = a0 as ArrayList<Placeable>
      val bottomPlaceables = a1 as ArrayList<Placeable>
      val topPlaceables = a2 as ArrayList<Placeable>
      val contentHeight = a3
      val scope = p1 as Placeable.PlacementScope
      with(scope) {
        for (value in r) value.place(0, 0)
        for (value in bottomPlaceables) value.place(0, contentHeight)
        // Top placeables are placed last, after the others.
        for (value in topPlaceables) value.place(0, 0)
      }
      Unit
    }
  } }
}
