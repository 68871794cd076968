/*
 * Recomposes one of three picture-list composables, picked by classId, from the items, modifier
 * and flags stored on the object. The fields must be set before invoke runs.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/** Recompose callback for a picture list composable, chosen by [classId]. */
class PicturesLambda0(val classId: Int) : Function2<GapComposer, Int, Unit> {
    @JvmField var items: List<*>? = null
    @JvmField var modifier: Modifier? = null
    @JvmField var flags: Int = 0

    override fun invoke(p1: GapComposer, p2: Int) {
        when (classId) {
            0 -> {
                // Every branch passes the same arguments: the stored flags with the lowest bit
                // set, run through updateChangedFlags. Only classId changes which composable is
                // called.
                Kit.PictureGrid(items, modifier, p1, Updater.updateChangedFlags(flags or 1))
            }
            1 -> {
                Kit.PictureRow(items, modifier, p1, Updater.updateChangedFlags(flags or 1))
            }
            else -> {
                SheetPartsKt.GlyphLine(items, modifier, p1, Updater.updateChangedFlags(flags or 1))
            }
        }
    }
}
