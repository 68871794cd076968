/*
 * A two-argument callback whose classId selects one of five actions: compose the status bar icons,
 * compose text field selection handles, draw a slider track stop dot, compute swipe-to-dismiss
 * anchors, or compose a predictive back handler. The caller sets flag and payload beforehand, and
 * they feed each branch. p0 is the composer, draw scope or size depending on the branch, and only
 * the drawing branch reads p1. All but the status bar icons are library bodies that R8 merged in;
 * they stand in RootLambda23Library.kt, out of the build.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composer
import com.alvitec.app.ui.kit.lowered

class RootLambda23(
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {
    var flag: Boolean = false

    var payload: Any? = null

    public override fun invoke(p0: Any?, p1: Any?): Any? {
        when(classId) {
            0 -> {
                val b = payload as Boolean?
                val composer = p0 as Composer
                lowered(composer, 1) { StatusBarIcons(flag, b) }
                return Unit
            }
        }
        // The library bodies, ids 1 and up, stand in RootLambda23Library.kt, out of the build.
        return null
    }
}
