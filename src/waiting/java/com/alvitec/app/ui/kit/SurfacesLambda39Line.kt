/*
 * Kind 0 of SurfacesLambda39: a status line row shown inside AnimatedVisibility, whose line action
 * SurfacesKt$$ExternalSyntheticLambda6 (over the line, layerReady, pageMinTop and bounceOnLand)
 * stands in no file, and which nothing in the built code creates: the built screens draw their
 * status lines through LineSlot. This file stays out of the build; SurfacesLambda39.kt keeps the
 * sheet's body.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import java.lang.invoke.VarHandle

/** Kind 0 of SurfacesLambda39 over its fields and the composer [p2] with its flags [p3]. */
@Suppress("UNCHECKED_CAST")
internal fun surfacesLambda39Line(
    field0: Any?,
    field1: Boolean,
    field2: Function0<*>?,
    field4: Any?,
    field5: Function<*>?,
    field6: Any?,
    p2: Any?,
    p3: Any?,
): Any? {
                val empty = Composer.Empty
                val unit = Unit
                val live = field0 as LineState?
                val layerReady = field1
                val apply = field2
                val sheetMode = field4 as Function0<*>?
                val pageMinTop = field5 as Function0<*>?
                val bounceOnLand = field6 as MutableState<*>?
                val composer = p2 as GapComposer
                val changedFlags = p3 as Int
                // The body runs when the flags say it must or the composer cannot skip; otherwise
                // skipToGroupEnd keeps the output from the last composition.
                if (composer.shouldExecute((changedFlags and 0x11) != 16, changedFlags and 1)) {
                    // Separate replace-group keys for the null and non-null cases keep the two
                    // slot-table shapes apart when live switches between them.
                    if (live != null) {
                        composer.startReplaceGroup(-2038957702)
                        if (!layerReady) throw NullPointerException()
                        if (!layerReady) throw NullPointerException()
                        // The cached action is rebuilt when live, layerReady or pageMinTop
                        // changes; bounceOnLand is captured but not compared, so the cached lambda
                        // keeps the state object it was built with until one of the compared
                        // values changes.
                        val invalid = composer.changed(live) or composer.changed(layerReady) or
                            composer.changed(pageMinTop) or composer.changed(null)
                        // On first composition rememberedValue returns Composer.Empty, which is
                        // why each cache below also checks identity against empty.
                        var onLineAction = composer.rememberedValue()
                        if (invalid || onLineAction === empty) {
                            val lambda = `SurfacesKt$$ExternalSyntheticLambda6`(0)
                            onLineAction = lambda
                            lambda.`f$0` = live
                            lambda.`f$1` = layerReady
                            lambda.`f$2` = pageMinTop
                            lambda.`f$4` = bounceOnLand
                            // The fence orders the field writes before the lambda is stored in the
                            // slot table, so code that reads it later sees its captured values
                            // filled in.
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(onLineAction)
                        }
                        // Line gets the raw apply and sheetMode callbacks but the cached
                        // onLineAction, so only the action keeps one identity across
                        // recompositions.
                        Line(
                            live, null, apply as Function0<Unit>?, sheetMode as Function0<Unit>?,
                            onLineAction as Function0<Unit>, composer, 0,
                        )
                        composer.end(false)
                    } else {
                        // Opening and closing an empty group keeps the group structure balanced
                        // when there is no line to show.
                        composer.startReplaceGroup(1217105136)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
}
