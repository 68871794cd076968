/*
 * Library bodies that R8 merged into RowsComposableLambda: foundation's context menu divider
 * (kind 1), material3's snackbar host content for nullable and non-null data (2 and 5) and two
 * layout measures of material3's internals that widen a child by 10 dp on each side (3 and 4).
 * They reach members the libraries keep internal, so this file stays out of the build; the
 * libraries do this work themselves.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuSpec
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ScrimKt
import androidx.compose.material3.`SnackbarHostState$SnackbarDataImpl`
import androidx.compose.material3.internal.`AccessibilityUtilKt$$ExternalSyntheticLambda3`
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.graphics.BrushKt
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.ConstraintsKt

/** The library kinds (1 to 5) of [RowsComposableLambda], picked by [classId]. */
class RowsComposableLambdaLibrary(private val classId : Int) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(p1 : Any?, p2 : Any?, p3 : Any?) : Any? {
        val companion = `Modifier$Companion`.`$$INSTANCE`
        val invokeVal: Any? = when(classId) {
            1 -> {
                val colors = p1 as ContextMenuColors
                val composer = p2 as GapComposer
                var dirty = p3 as Int
                // Bits valued 2 and 4 record whether the caller already knows if colors changed.
                // When both are clear, the composer is asked, and 4 (changed) or 2 (same) is
                // merged in.
                if ((dirty and 6) == 0) {
                    dirty = dirty or (if (composer.changed(colors)) 4 else 2)
                }
                // Mask 19 against 18 takes the colors bits into account. Starting from dirty 16,
                // unchanged colors give 18, which matches, so the flag is false. Changed colors
                // give 20, and 20 and 19 is 16, so the flag is true.
                if (!composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Draws a full-width bar DividerHeight tall, with DividerVerticalPadding above
                    // and below and the horizontal padding left at its default. The bar is filled
                    // with the menu's iconColor in a rectangle, so the divider follows the menu's
                    // colors.
                    BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.height_3ABfNKs(OffsetKt.`padding_VpY3zN4$default`(companion, 0f, ContextMenuSpec.DividerVerticalPadding, 1).then(SizeKt.FillWholeMaxWidth), ContextMenuSpec.DividerHeight), colors.iconColor, BrushKt.RectangleShape), composer, 0)
                }
                Unit
            }
            2 -> {
                // Nullable cast, so null snackbar data reaches Snackbar here. Branch 5 is
                // otherwise identical, but its non-null cast throws on null.
                val data = p1 as `SnackbarHostState$SnackbarDataImpl`?
                val composer = p2 as GapComposer
                var dirty = p3 as Int
                if ((dirty and 6) == 0) {
                    dirty = dirty or (if (composer.changed(data)) 4 else 2)
                }
                if (!composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // dirty and 14 keeps only the change bits worked out for data and hands them
                    // on as Snackbar's flags. Every other argument is left null or 0L.
                    ScrimKt.Snackbar_sDKtq54(data, null, null, 0L, 0L, 0L, 0L, 0L, composer, dirty and 14)
                }
                Unit
            }
            3 -> {
                val scope = p1 as MeasureScope
                val measurable = p2 as Measurable
                val constraints = p3 as Constraints
                // Converts 10 dp to whole pixels at the current density; at density 2.5 this gives
                // 25.
                val spacingPx = scope.roundToPx_0680j_4(10f)
                // Widens the minimum and maximum width by twice the spacing before measuring, so
                // the child may come out up to 2×spacing wider than the parent allows. With
                // maxWidth 300 and spacing 25, the child can measure up to 350.
                val placeable = measurable.measure_BRTryo0(ConstraintsKt.offset_NN6Ew_U(constraints.value, spacingPx * 2, 0))
                val placement = `AccessibilityUtilKt$$ExternalSyntheticLambda3`(0)
                // The placement block gets the placeable and the spacing it needs when the layout
                // is placed.
                placement.`f$0` = placeable
                placement.`f$1` = spacingPx
                // Reports a width 2×spacing narrower than the child, so a 350-wide child is laid
                // out as 300 and the extra width overhangs the reported bounds. Height is reported
                // unchanged.
                scope.layout(placeable.width - (spacingPx * 2), placeable.height, emptyMap(), placement)
            }
            4 -> {
                val scope = p1 as MeasureScope
                val measurable = p2 as Measurable
                val constraints = p3 as Constraints
                val spacingPx = scope.roundToPx_0680j_4(10f)
                // Same scheme as index 3 on the other axis. The height limits grow by twice the
                // spacing and the reported height shrinks by the same amount, while width passes
                // through unchanged.
                val placeable = measurable.measure_BRTryo0(ConstraintsKt.offset_NN6Ew_U(constraints.value, 0, spacingPx * 2))
                val placement = `AccessibilityUtilKt$$ExternalSyntheticLambda3`(1)
                placement.`f$0` = placeable
                placement.`f$1` = spacingPx
                // With maxHeight 200 and spacing 25, the child may measure up to 250 and is
                // reported as 200.
                scope.layout(placeable.width, placeable.height - (spacingPx * 2), emptyMap(), placement)
            }
            5 -> {
                // Non-null cast, so this branch throws unless real snackbar data is passed.
                val data = p1 as `SnackbarHostState$SnackbarDataImpl`
                val composer = p2 as GapComposer
                var dirty = p3 as Int
                if ((dirty and 6) == 0) {
                    dirty = dirty or (if (composer.changed(data)) 4 else 2)
                }
                // Same change-bit handling as index 1, with data in place of colors.
                if (!composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    ScrimKt.Snackbar_sDKtq54(data, null, null, 0L, 0L, 0L, 0L, 0L, composer, dirty and 14)
                }
                Unit
            }
            else -> Unit
        }

        return invokeVal
    }
}
