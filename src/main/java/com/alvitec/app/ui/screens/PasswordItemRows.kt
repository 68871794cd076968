/*
 * Renders one row of a password item's lists: classId 0 gives a site row from state.sites, and any
 * other value gives a history row from state.history. Both take their entry by index, which must
 * be in range. Tapping either row passes that entry's openOnly value to onSelect.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alvitec.app.ui.kit.DataRow
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.RowUi

class PasswordItemRows(
    private val classId: Int,
) {
    lateinit var onSelect: (String?) -> Unit

    lateinit var state: PasswordItemState

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = when (classId) {
        0 -> SiteRow(scope, index)
        else -> HistoryRow(scope, index)
    }

    @Composable
    fun SiteRow(scope: LazyItemScope, index: Int) {
        val s = state.sites[index] as SiteUi
        PrRow(
            title = s.site,
            meta = s.meta ?: s.service?.let { "$it site" },
            lead = { Text(s.site.take(1)) },
            onClick = remember(onSelect, s) { { onSelect(s.address) } },
        )
    }

    // One row of the item's history.
    @Composable
    fun HistoryRow(scope: LazyItemScope, index: Int) {
        val h = state.history[index] as RowUi
        // The click reads state.history[index] when it fires, not the captured h. The lambda is
        // keyed on state and index.
        DataRow(h, onClick = remember(onSelect, state, index) { { onSelect((state.history[index] as RowUi).id) } })
    }
}
