/*
 * Three no-argument actions, chosen by classId. Case 0 closes the fill and save-login prompts, and
 * the last case clears a pending flag and a detected value. Case 1 works out where a point lies
 * relative to an input field.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

@Suppress("UNCHECKED_CAST")
class LiveFillKtExternalLambda7(val classId: Int) : Function0<Any?> {
  var capture0: MutableState<*>? = null

  var capture1: MutableState<*>? = null

  constructor(capture0: MutableState<*>, capture1: MutableState<*>) : this(0) {
    this.capture0 = capture0
    this.capture1 = capture1
  }

  override fun invoke(): Any? = when (classId) {
    0 -> {
      val showFill = capture0 as MutableState<Boolean>
      val showSaveLogin = capture1 as MutableState<Boolean>
      showFill.value = false
      showSaveLogin.value = false
      Unit
    }

    1 -> {
      val inputCoords = capture0 as State<LayoutCoordinates?>
      val anchor = capture1 as State<Offset?>
      // Returns 0 when the field's coordinates or the anchor is unknown. For a corner at (100,
      // 200), point (50, 150) gives 1, and point (150, 250) gives 4. A point with x equal to the
      // corner counts as left, and one with y equal to it counts as below.
      if (inputCoords.value == null || anchor.value == null)
        0
      else {
        val fieldOnScreen = inputCoords.value!!.localToScreen(Offset.Zero)
        val point = anchor.value!!
        // Quadrant of the point relative to the field's top-left corner on screen
        if (point.x <= fieldOnScreen.x) {
          if (point.y < fieldOnScreen.y) 1 else 3
        } else {
          if (point.y < fieldOnScreen.y) 2 else 4
        }
      }
    }

    else -> {
      val pending = capture0 as MutableState<Boolean>
      val detected = capture1 as MutableState<Any?>
      pending.value = false
      detected.value = null
      Unit
    }
  }
}
