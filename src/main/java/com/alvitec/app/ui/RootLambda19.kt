/*
 * Runs one of many single-argument actions, chosen by classId, on a value captured in first and
 * the argument p1. Each branch casts first and p1 to the types it expects, so a classId paired
 * with the wrong captured value or argument fails with ClassCastException at call time. The
 * branches cover SQLDelight cursor mapping, WebView and permission callbacks, Compose state
 * setters, graphics-layer and draw blocks, lazy-list item keys, and building the usage list. Id 9,
 * another version of the code row's tap, stands in RootLambda19Other.kt, out of the build.
 */
package com.alvitec.app.ui

import android.webkit.PermissionRequest
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import com.alvitec.app.browser.Documents
import com.alvitec.app.browser.WebViewEngine
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.ui.kit.KitInk
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.screens.AppChipUi
import com.alvitec.app.ui.screens.CodeRowUi
import com.alvitec.app.ui.screens.CodesUi
import com.alvitec.app.ui.screens.DownloadsState
import com.alvitec.app.ui.screens.FieldUi
import com.alvitec.app.ui.screens.HistoryLineUi
import com.alvitec.app.ui.screens.PasswordEditState
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.screens.PressUi
import com.alvitec.app.ui.screens.SettingsState
import com.alvitec.app.ui.screens.UsageState
import com.alvitec.app.video.VideoRun
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.navigation.NavState
import com.alvitec.core.vault.DeleteGroup
import com.alvitec.core.vault.EditGroup
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.YouRow
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json

class RootLambda19(val classId: Int, var first: Any? = null) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        // p1 must be JSON text for a NavState; a malformed string makes decodeFromString throw
        // before the navigator is built.
        0 -> rememberNavigatorNavigator(first as NavigatorPorts, Json.decodeFromString(NavState.serializer(), p1 as String))
        1 -> {
            val query = first as Query<*>
            val cursor = p1 as SqlCursor
            val list = ArrayList<Any?>()
            // Each next() moves to the following row and maps it with the query's mapper, so an
            // empty cursor yields an empty list.
            while (cursor.next().value) {
                list.add(query.mapper(cursor))
            }
            QueryResult.Value(list)
        }
        2 -> {
            val query = first as ExecutableQuery<*>
            val cursor = p1 as SqlCursor
            // Zero rows give Value(null) and one row gives its mapped value; a second row makes
            // check throw IllegalStateException.
            if (!cursor.next().value) {
                QueryResult.Value(null)
            } else {
                val row = query.mapper(cursor)
                // A single-row query must not yield a second row.
                check(!cursor.next().value) { "ResultSet returned more than 1 row for $query" }
                QueryResult.Value(row)
            }
        }
        // The result of complete is dropped, so this branch returns Unit.
        3 -> (first as Documents.Own).saved.complete(null).let {  }
        // Reads the whole asset named by p1 as UTF-8 text; use closes the reader even when reading
        // throws.
        4 -> (first as WebViewEngine).context.assets.open(p1 as String).bufferedReader(Charsets.UTF_8).use { it.readText() }
        5 -> {
            val request = first as PermissionRequest
            // true grants every resource the page asked for, and false denies the whole request.
            if (p1 as Boolean) request.grant(request.resources) else request.deny()
            Unit
        }
        6 -> {
            val name = p1 as String
            (first as WebViewTab).engine.prompts.tell("Downloading $name")
            Unit
        }
        7 -> {
            (first as MutableIntState).intValue = p1 as Int
            Unit
        }
        8 -> {
            (first as MutableFloatState).floatValue = p1 as Float
            Unit
        }
        10 -> {
            (p1 as FieldUi).id.let { (first as SnapshotStateMap<String, Boolean>)[it] = ((first as SnapshotStateMap<String, Boolean>)[it] != true) }
            Unit
        }
        11 -> {
            (first as Tab).zoom(p1 as Int)
            Unit
        }
        12 -> {
            (p1 as GraphicsLayerScope).rotationZ = ((first as InfiniteTransition.TransitionAnimationState<*, *>).value as Number).toFloat()
            Unit
        }
        13 -> with(p1 as DrawScope) { drawRect(Color((first as KitInk).rule.toULong()), Offset.Zero, Size(size.width, 1.dp.toPx())) }
        14 -> (p1 as Int).let { (first as DownloadsState).files[it] }.id
        // Prefixes such as "you-", "code-" and "trash-" keep item keys from different sections of
        // one list distinct; an out-of-range index throws.
        15 -> "you-${(((first as Review).you[p1 as Int]) as YouRow).id}"
        16 -> with(p1 as Int) { (first as EditGroup).rows[this].key }
        17 -> (first as DeleteGroup).items[p1 as Int].key
        18 -> with(p1 as GraphicsLayerScope) {
            // The state holds a fraction of the height, so 0.5 on a 200 px layer moves it down 100
            // px.
            translationY = ((first as State<*>).value as Number).toFloat() * size.height
        }
        19 -> {
            (p1 as SemanticsPropertyReceiver).contentDescription = "Remove ${(first as AppChipUi).name}"
            Unit
        }
        20 -> with(p1 as Int) { "custom-${(first as PasswordEditState).custom[this].id}" }
        21 -> with(p1 as Int) { "code-${((first as CodesUi).rows[this] as CodeRowUi).id}" }
        22 -> "trash-${(((first as PasswordsState).trash[p1 as Int])).id}"
        // Rounds the press point to whole pixels; x = 10.6 becomes 11.
        23 -> with(p1 as Density) { (first as PressUi).run { IntOffset(x.roundToInt(), y.roundToInt()) } }
        24 -> with(p1 as Int) { "wish-${(first as SettingsState).always[this].id}" }
        25 -> (first as UsageState).let {
        p1 as LazyListScope
        // Items go in a fixed order: padding, bar, caption, then an optional note, then one card
        // per purpose.
        p1.item { UsagePadding() }
        p1.item { UsageBar(it) }
        p1.item { UsageCaption() }
        val rows = it.purposes
        // A null list and an empty list get different notes; a non-empty list gets no note, and
        // null is treated as empty, so no cards follow it.
        val note = when {
            rows == null -> "Not known yet. The breakdown shows once Quillbox reaches its server."
            rows.isEmpty() -> "No AI use yet this month. What Quillbox spends shows here by purpose."
            else -> null
        }
        note?.let { p1.item { Blurb(it) } }
        (rows ?: emptyList()).let { rows -> p1.items(rows.size) { index -> UsageRowCard(rows[index]) } }
        Unit
    }

        26 -> {
            val value = p1 as SwipeToDismissBoxValue
            // Only an end-to-start swipe forgets the line and returns true to accept the new
            // state; any other value returns false.
            if (value == SwipeToDismissBoxValue.EndToStart) {
                (first as HistoryLineUi).onForget()
            }
            value == SwipeToDismissBoxValue.EndToStart
        }
        // Keeps only items whose id is not in the captured set.
        27 -> (p1 as ItemMeta).let { !(first as Set<*>).contains(it.id) }
        // Copies the run with only its name replaced by the fetch's name.
        28 -> with(p1 as VideoRun) { copy(name = (first as Documents.Fetching).name) }
        else -> "/p/${(first as CustomPage).id}/i/${p1 as String}"
    }
}
