/*
 * Runs one of five unrelated callbacks, chosen by the constructor's integer: a purpose row built
 * from a captured list, a lazy-list item that forwards to captured content, a selection press
 * handler, a typeface resolver for paragraph text, and a cursor factory that binds query
 * arguments. Every branch reads the single field `f$0`. The creator must assign it before the
 * first invoke, and its type must match the branch or the cast throws. The four parameters mean
 * different things in each branch and are cast in place.
 */
package com.alvitec.app.ui.screens

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteQuery
import android.graphics.Typeface
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.text.selection.`SelectionAdjustment$Companion$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AndroidParagraphIntrinsics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.TypefaceResult
import androidx.emoji2.text.EmojiProcessor
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.framework.FrameworkSQLiteProgram
import com.alvitec.app.`SheetWiring$$ExternalSyntheticLambda3`
import com.alvitec.app.ui.kit.`PicturesKt$$ExternalSyntheticLambda7`
import com.alvitec.app.ui.kit.RowsKt

/** Several small lambdas sharing one class; [`$r8$classId`] picks which one runs. */
class SettingsScreensKtExternalSyntheticLambda12(@JvmField val `$r8$classId`: Int) :
    Function4<Any?, Any?, Any?, Any?, Any?> {

    /** Captured value, set by the creator before use. */
    @JvmField
    var `f$0`: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        // Ids 0 to 3 pick a branch. The else branch handles 4 and every other value, so an
        // unexpected id silently builds a cursor.
        return when (`$r8$classId`) {
            0 -> {
                val rows = `f$0` as ArrayList<*>
                val index = p2 as Int
                val composer = p3 as GapComposer
                var dirty = p4 as Int
                // If the caller has not yet set these bits, the composer is asked whether index
                // differs from the last composition. The result is merged in as 32 when it changed
                // and 16 when it did not, so the skip test below can see it.
                if ((dirty and 0x30) == 0) {
                    dirty = dirty or if (!composer.changed(index)) 16 else 32
                }
                // When nothing relevant changed and skipping is allowed, the else branch keeps the
                // previous output instead of rebuilding the row.
                if (composer.shouldExecute((dirty and 0x91) != 144, dirty and 1)) {
                    // index must lie inside the captured list or the lookup throws, and the
                    // element must be a PurposeRowState.
                    val row = rows[index] as PurposeRowState
                    val title = row.title
                    val meta = row.meta
                    // The leading and trailing slots each get a fresh holder that carries the row.
                    // Each holder is wrapped by rememberComposableLambda under a fixed key, so the
                    // same slot is reused across recompositions.
                    val leading = `SheetWiring$$ExternalSyntheticLambda3`(25)
                    leading.`f$0` = row
                    val leadingContent = Expect_jvmKt.rememberComposableLambda(81530164, leading, composer)
                    val trailing = `PicturesKt$$ExternalSyntheticLambda7`(16)
                    trailing.`f$0` = row
                    RowsKt.PrRow_DuP36gQ(
                        title, null, meta, leadingContent,
                        Expect_jvmKt.rememberComposableLambda(232101611, trailing, composer), 0L, 0L, 0, 2, null,
                        null, null, null, null, null, composer, 27648, 6, 523234
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            1 -> {
                val content = `f$0` as Function3<Any?, Any?, Any?, Any?>
                val scope = p1 as LazyItemScopeImpl
                val composer = p3 as GapComposer
                var dirty = p4 as Int
                // This merges the scope's change state only when the caller left those bits unset.
                // Only the masked scope bits (0xe) are then passed to content.
                if ((dirty and 6) == 0) {
                    dirty = dirty or if (composer.changed(scope)) 4 else 2
                }
                if (composer.shouldExecute((dirty and 0x83) != 130, dirty and 1)) {
                    content.invoke(scope, composer, dirty and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            2 -> {
                val manager = `f$0` as SelectionManager
                val isInTouchMode = p1 as Boolean
                val coordinates = p2 as LayoutCoordinates
                val offset = p3 as Offset
                val adjustment = p4 as `SelectionAdjustment$Companion$$ExternalSyntheticLambda0`
                // Size and Offset each pack two 32-bit values into a Long. The high half is the
                // width or x and the low half is the height or y, and the Offset halves are raw
                // float bits.
                val size = coordinates.getSize_YbymL2g()
                var height = (size and 0xffffffffL).toInt().toFloat()
                val packed = offset.packedValue
                val width = (size shr 32).toInt().toFloat()
                val x = Float.fromBits((packed shr 32).toInt())
                // inside is true only when both coordinates fall within 0 to the size, inclusive.
                val inside = if (0.0f <= x && x <= width) {
                    val y = Float.fromBits((packed and 0xffffffffL).toInt())
                    0.0f <= y && y <= height
                } else {
                    false
                }
                var position = offset.packedValue
                if (!inside) {
                    // Clamp the position into the bounds of the layout.
                    val rawX = Float.fromBits((position shr 32).toInt())
                    val clampedX = if (rawX < 0.0f) 0.0f else if (rawX > width) width else rawX
                    val rawY = Float.fromBits((position and 0xffffffffL).toInt())
                    // height is reused as the clamped y: below 0 it becomes 0, above height it
                    // stays height, and otherwise it takes rawY. Example: a 100x50 layout with
                    // offset (-10, 70) gives position (0, 50).
                    if (rawY < 0.0f) {
                        height = 0.0f
                    } else if (!(rawY > height)) {
                        height = rawY
                    }
                    position = (clampedX.toRawBits().toLong() shl 32) or
                        (height.toRawBits().toLong() and 0xffffffffL)
                }
                // The clamped point is mapped into the container's coordinates. The mask clears
                // each half's sign bit before the comparison, and an unspecified result skips all
                // the updates below.
                val containerPosition = manager.convertToContainerCoordinates_R5De75A(coordinates, position)
                // 9205357640488583168L is the packed unspecified offset.
                if ((0x7fffffff7fffffffL and containerPosition) != 9205357640488583168L) {
                    // Touch mode is set and the previous layout cleared before updateSelection, so
                    // the selection is computed fresh with the given adjustment. After that, focus
                    // is requested, the toolbar hidden and the selection marked as a long press or
                    // click.
                    manager.setInTouchMode(isInTouchMode)
                    manager.previousSelectionLayout = null
                    manager.`updateSelection_jyLRC_s$foundation`(
                        containerPosition,
                        9205357640488583168L, false, adjustment
                    )
                    FocusRequester.`requestFocus_3ESFkO8$default`(manager.focusRequester)
                    manager.`setShowToolbar$foundation`(false)
                    manager.isLongPressOrClickSelection = true
                }
                Unit
            }
            3 -> {
                val intrinsics = `f$0` as AndroidParagraphIntrinsics
                val family = p1 as FontFamily?
                val weight = p2 as FontWeight
                val style = p3 as FontStyle
                val synthesis = p4 as FontSynthesis
                val fontFamilyResolver = intrinsics.fontFamilyResolver
                // Style and synthesis are passed as their underlying values, and a null family is
                // passed through as it is.
                val result = (fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve_DPcqOEQ(family, weight, style.value, synthesis.value)
                val typeface: Typeface
                // Each non-immutable result becomes a new head whose mMetadataRepo points at the
                // previous head. resolvedTypefaces therefore grows into a chain, one link per such
                // resolve.
                if (result !is TypefaceResult.Immutable) {
                    // Remember the still changing result so the text can be laid out again later.
                    val previous = intrinsics.resolvedTypefaces
                    val tracker = EmojiProcessor(0)
                    tracker.mSpanFactory = result
                    tracker.mMetadataRepo = previous
                    val value = result.value
                    tracker.mGlyphChecker = value
                    intrinsics.resolvedTypefaces = tracker
                    // Both branches cast the result's value to Typeface, which throws if the
                    // resolver returned anything else.
                    typeface = value as Typeface
                } else {
                    typeface = result.value as Typeface
                }
                typeface
            }
            else -> {
                val query = `f$0` as SupportSQLiteQuery
                val driver = p2 as SQLiteCursorDriver
                val editTable = p3 as String?
                val sqliteQuery = p4 as SQLiteQuery
                // The wrapper lets the query bind its arguments directly into sqliteQuery before
                // the cursor is built.
                val program = FrameworkSQLiteProgram()
                program.delegate = sqliteQuery
                query.bindTo(program)
                // The cursor is returned with the driver and editTable passed through unchanged.
                // editTable may be null.
                SQLiteCursor(driver, editTable, sqliteQuery)
            }
        }
    }
}
