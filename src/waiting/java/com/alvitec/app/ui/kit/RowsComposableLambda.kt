/*
 * Holds many small composable and layout bodies in one function object, and picks which one runs
 * by the integer it was built with. Each instance fills a slot that expects a three-argument
 * callback. invoke casts the three arguments to the types its branch needs, so a caller must build
 * it with the index whose argument types match that slot. Composable branches take a GapComposer
 * and a change-flag int, decide whether to emit or skip, then draw text, headers, rows, spacers or
 * a menu divider. The two layout branches instead measure one child and return the layout result.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuSpec
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.`MaterialTheme$Values`
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.ScrimKt
import androidx.compose.material3.`SnackbarHostState$SnackbarDataImpl`
import androidx.compose.material3.TextKt
import androidx.compose.material3.internal.`AccessibilityUtilKt$$ExternalSyntheticLambda3`
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.graphics.BrushKt
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.ConstraintsKt

import com.alvitec.app.ui.Symbol_MBs18nI
import com.alvitec.app.ui.screens.CodeDrain
import com.alvitec.app.ui.screens.PressMenuKt

/** Shared composable bodies for the rows kit, picked by [classId]. */
class RowsComposableLambda(private val classId : Int) : (Any?, Any?, Any?) -> Any? {

    /**
     * Returns Unit from every composable branch and the result of scope.layout from the two
     * measuring branches. A wrong argument type for the chosen index fails at the first cast with
     * a ClassCastException.
     */
    override fun invoke(p1 : Any?, p2 : Any?, p3 : Any?) : Any? {
        // Read once before the branch choice, so the divider, spacer and padding modifiers in
        // several branches all start from the empty Modifier.
        val companion = `Modifier$Companion`.`$$INSTANCE`
        // Every index not listed, including negatives and anything above 28, falls to the else
        // branch.
        val invokeVal: Any? = when(classId) {
            0 -> {
                // The row scope is only cast, never used. This branch draws nothing and only does
                // the composer's skip bookkeeping, so the slot renders empty.
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                // Passes bit 0 of dirty and whether dirty masked by 17 differs from 16. For dirty
                // 16, 16 and 17 is 16, so the flag is false; for dirty 17 it is 17, so the flag is
                // true.
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                }
                Unit
            }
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
                if (!composer.shouldExecute(dirty and 1, (dirty and 19) != 18)) {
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
                if (!composer.shouldExecute(dirty and 1, (dirty and 19) != 18)) {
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
                if (!composer.shouldExecute(dirty and 1, (dirty and 19) != 18)) {
                    composer.skipToGroupEnd()
                } else {
                    ScrimKt.Snackbar_sDKtq54(data, null, null, 0L, 0L, 0L, 0L, 0L, composer, dirty and 14)
                }
                Unit
            }
            6 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                // Same skip test as index 0: when shouldExecute returns false, the label is not
                // drawn this time.
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Fixed button label with every style argument left at its default, so it
                    // takes its color and text style from the content around it.
                    TextKt.Text_Nvy7gAk("Update", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            7 -> {
                // The lazy item scope is cast only to check the slot type; none of the item
                // branches use it.
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Screen title at the top of a lazy list.
                    ScreenHeader("Downloads", null, null, null, null, composer, 6, 30)
                }
                Unit
            }
            8 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Empty-state row for the list. Its color, onSurfaceVariant, is read from the
                    // current MaterialTheme during composition, so it follows theme changes.
                    PrRow_DuP36gQ("Files you download show here", null, null, PressMenuKt.`_lambda$_473568300`, null, (composer.consume(MaterialThemeKt._localMaterialTheme) as `MaterialTheme$Values`).colorScheme.onSurfaceVariant, 0L, 0, 0, null, null, null, null, null, null, composer, 3078, 0, 524246)
                }
                Unit
            }
            9 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Vertical gap of 16 dp only; the width is left to the parent.
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 16f))
                }
                Unit
            }
            10 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // size sets both width and height to 16 dp, unlike the height-only spacer of
                    // index 9.
                    OffsetKt.Spacer(composer, SizeKt.size_3ABfNKs(companion, 16f))
                }
                Unit
            }
            11 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Explanatory paragraph in onSurfaceVariant, read from the theme the same way
                    // as the empty-state row.
                    Para_FNF3uiM("A merge whose passwords or 2-step codes differ waits until you open it and choose what stays. Uncheck it to keep its items apart.", null, (composer.consume(MaterialThemeKt._localMaterialTheme) as `MaterialTheme$Values`).colorScheme.onSurfaceVariant, composer, 6, 2)
                }
                Unit
            }
            12 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    val local = MaterialThemeKt._localMaterialTheme
                    // The theme local is consumed twice, once for bodySmall and once for the
                    // color, so both come from the same MaterialTheme.
                    val bodySmall = (composer.consume(local) as `MaterialTheme$Values`).typography.bodySmall
                    TextKt.Text_Nvy7gAk("No change", null, (composer.consume(local) as `MaterialTheme$Values`).colorScheme.onSurfaceVariant, 0L, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 6, 0, 131066)
                }
                Unit
            }
            13 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    GroupGap(0, composer)
                }
                Unit
            }
            14 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    TextKt.Text_Nvy7gAk("Retry", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            15 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Drawn in the theme's error color; it is the only label in these branches
                    // colored that way.
                    TextKt.Text_Nvy7gAk("Continue anyway", null, (composer.consume(MaterialThemeKt._localMaterialTheme) as `MaterialTheme$Values`).colorScheme.error, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262138)
                }
                Unit
            }
            16 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    TextKt.Text_Nvy7gAk("Save", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            17 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    val local = MaterialThemeKt._localMaterialTheme
                    // An 18 dp icon named "add" in the theme's primary color comes first in the
                    // row, before the label.
                    Symbol_MBs18nI("add", null, (composer.consume(local) as `MaterialTheme$Values`).colorScheme.primary, 18f, composer, 3078, 2)
                    val labelLarge = (composer.consume(local) as `MaterialTheme$Values`).typography.labelLarge
                    // Padding of 8 dp on the leading side keeps the label apart from the icon. The
                    // label uses labelLarge from the same theme.
                    TextKt.Text_Nvy7gAk("Add field", OffsetKt.`padding_qDBjuR0$default`(companion, 8f, 0f, 0f, 0f, 14), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, labelLarge, composer, 54, 0, 131068)
                }
                Unit
            }
            18 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    TextKt.Text_Nvy7gAk("Import from Bitwarden", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            19 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Unlike the other plain button labels, this one takes labelLarge as its text
                    // style.
                    TextKt.Text_Nvy7gAk("Restore", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, (composer.consume(MaterialThemeKt._localMaterialTheme) as `MaterialTheme$Values`).typography.labelLarge, composer, 6, 0, 131070)
                }
                Unit
            }
            20 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    CodeDrain(0, composer)
                }
                Unit
            }
            21 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Section headers take a title only; the remaining arguments are left null.
                    SectionHeader("Sites and apps", null, null, null, composer, 6, 14)
                }
                Unit
            }
            22 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Same ScreenHeader call as the Downloads, Account and This month branches;
                    // only the title differs.
                    ScreenHeader("Settings", null, null, null, null, composer, 6, 30)
                }
                Unit
            }
            23 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    SectionHeader("Reset", null, null, null, composer, 6, 14)
                }
                Unit
            }
            24 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    ScreenHeader("Account", null, null, null, null, composer, 6, 30)
                }
                Unit
            }
            25 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    ScreenHeader("This month", null, null, null, null, composer, 6, 30)
                }
                Unit
            }
            26 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    SectionHeader("By purpose", null, null, null, composer, 6, 14)
                }
                Unit
            }
            27 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    SectionHeader("Always", null, null, null, composer, 6, 14)
                }
                Unit
            }
            28 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Empty-state row with both a title and a hint line, unlike index 8, which has
                    // no hint and sets a themed color.
                    PrRow_DuP36gQ("Nothing yet", null, "On a page, say “always translate this language”", PressMenuKt.`lambda$1014690683`, null, 0L, 0L, 0, 0, null, null, null, null, null, null, composer, 3462, 0, 524274)
                }
                Unit
            }
            else -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute(dirty and 1, (dirty and 17) != 16)) {
                    composer.skipToGroupEnd()
                } else {
                    // Reached for index 29 and for every other unlisted index.
                    SectionHeader("Passwords", null, null, null, composer, 6, 14)
                }
                Unit
            }
        }

        return invokeVal
    }
}
