/*
 * Holds many small composable bodies in one function object, and picks which one runs by the
 * integer it was built with. Each instance fills a slot that expects a three-argument callback.
 * invoke casts the three arguments to the types its branch needs, so a caller must build it with
 * the index whose argument types match that slot. Each branch takes a GapComposer and a
 * change-flag int, decides whether to emit or skip, then draws text, headers, rows or spacers.
 * The library bodies R8 merged in with them (kinds 1 to 5: a context menu divider, snackbars and
 * two layout measures) wait in RowsComposableLambdaLibrary.kt.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.screens.CodeDrain
import com.alvitec.app.ui.screens.`_lambda$_473568300`
import com.alvitec.app.ui.screens.`lambda$1014690683`

/** Shared composable bodies for the rows kit, picked by [classId]. */
class RowsComposableLambda(private val classId : Int) : (Any?, Any?, Any?) -> Any? {

    /**
     * Returns Unit from every branch. A wrong argument type for the chosen index fails at the
     * first cast with a ClassCastException.
     */
    override fun invoke(p1 : Any?, p2 : Any?, p3 : Any?) : Any? {
        // Read once before the branch choice, so the spacer and padding modifiers in several
        // branches all start from the empty Modifier.
        val companion = Modifier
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            6 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                // Same skip test as index 0: when shouldExecute returns false, the label is not
                // drawn this time.
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Fixed button label with every style argument left at its default, so it
                    // takes its color and text style from the content around it.
                    Text_Nvy7gAk("Update", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            7 -> {
                // The lazy item scope is cast only to check the slot type; none of the item
                // branches use it.
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Empty-state row for the list. Its color, onSurfaceVariant, is read from the
                    // current MaterialTheme during composition, so it follows theme changes.
                    PrRow_DuP36gQ("Files you download show here", null, null, `_lambda$_473568300`, null, composed(composer) { MaterialTheme.colorScheme }.onSurfaceVariant, 0L, 0, 0, null, null, null, null, null, null, composer, 3078, 0, 524246)
                }
                Unit
            }
            9 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Vertical gap of 16 dp only; the width is left to the parent.
                    composed(composer) { Spacer(companion.height(16.dp)) }
                }
                Unit
            }
            10 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // size sets both width and height to 16 dp, unlike the height-only spacer of
                    // index 9.
                    composed(composer) { Spacer(companion.size(16.dp)) }
                }
                Unit
            }
            11 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Explanatory paragraph in onSurfaceVariant, read from the theme the same way
                    // as the empty-state row.
                    Para_FNF3uiM("A merge whose passwords or 2-step codes differ waits until you open it and choose what stays. Uncheck it to keep its items apart.", null, composed(composer) { MaterialTheme.colorScheme }.onSurfaceVariant, composer, 6, 2)
                }
                Unit
            }
            12 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // The theme local is consumed twice, once for bodySmall and once for the
                    // color, so both come from the same MaterialTheme.
                    val bodySmall = composed(composer) { MaterialTheme.typography }.bodySmall
                    Text_Nvy7gAk("No change", null, composed(composer) { MaterialTheme.colorScheme }.onSurfaceVariant, 0L, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 6, 0, 131066)
                }
                Unit
            }
            13 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    Text_Nvy7gAk("Retry", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            15 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Drawn in the theme's error color; it is the only label in these branches
                    // colored that way.
                    Text_Nvy7gAk("Continue anyway", null, composed(composer) { MaterialTheme.colorScheme }.error, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262138)
                }
                Unit
            }
            16 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    Text_Nvy7gAk("Save", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            17 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // An 18 dp icon named "add" in the theme's primary color comes first in the
                    // row, before the label.
                    Symbol_MBs18nI("add", null, composed(composer) { MaterialTheme.colorScheme }.primary, 18f, composer, 3078, 2)
                    val labelLarge = composed(composer) { MaterialTheme.typography }.labelLarge
                    // Padding of 8 dp on the leading side keeps the label apart from the icon. The
                    // label uses labelLarge from the same theme.
                    Text_Nvy7gAk("Add field", `padding_qDBjuR0$default`(companion, 8f, 0f, 0f, 0f, 14), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, labelLarge, composer, 54, 0, 131068)
                }
                Unit
            }
            18 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    Text_Nvy7gAk("Import from Bitwarden", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
                }
                Unit
            }
            19 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Unlike the other plain button labels, this one takes labelLarge as its text
                    // style.
                    Text_Nvy7gAk("Restore", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, composed(composer) { MaterialTheme.typography }.labelLarge, composer, 6, 0, 131070)
                }
                Unit
            }
            20 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    // Empty-state row with both a title and a hint line, unlike index 8, which has
                    // no hint and sets a themed color.
                    PrRow_DuP36gQ("Nothing yet", null, "On a page, say “always translate this language”", `lambda$1014690683`, null, 0L, 0L, 0, 0, null, null, null, null, null, null, composer, 3462, 0, 524274)
                }
                Unit
            }
            else -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val dirty = p3 as Int
                if (!composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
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
