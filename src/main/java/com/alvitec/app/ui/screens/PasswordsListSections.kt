/*
 * Renders one of two list sections, chosen by classId: 0 gives the trash header and any other
 * value gives the tag filter chips. Callers must assign function and state before invoking, since
 * both are lateinit and are read during composition. Both sections report taps through the single
 * function callback: the header passes "trash", and a chip passes a tag or null.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.SectionHeader

class PasswordsListSections(
    private val classId: Int,
) {
    /**
     * Receives "trash" (the trash section's fold id) from the trash header, or a tag or null from
     * the chips.
     */
    lateinit var function: (String?) -> Unit
    lateinit var state: PasswordsState

    @Composable
    operator fun invoke(scope: LazyItemScope) = when (classId) {
            0 -> Item(scope)
            else -> TagChips(scope)
    }

    // Trash section header; the count is shown only while the section is folded.
    @Composable
    fun Item(scope: LazyItemScope) {
        // Folded with 3 trashed items, the header shows "3"; unfolded, it shows no count. The
        // click lambda is remembered with function as its key, so a new callback replaces it.
        SectionHeader("Trash", if (state.trashFolded) "${state.trash.size}" else null, state.trashFolded, remember(function) { { function(
            "trash"
        ) } }, )
    }

    // Horizontally scrolling filter chips, one per tag.
    @Composable
    fun TagChips(scope: LazyItemScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            state.tags.forEach { tag ->
                FilterChip(
                    selected = state.tag == tag,
                    onClick = remember(function, state, tag) { { function(if (state.tag == tag) null else tag) } },
                    label = { Text(tag) },
                )
            }
        }
    }
}
