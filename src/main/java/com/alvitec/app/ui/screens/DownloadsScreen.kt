/*
 * Shows the downloads list inside AppFrame and makes deletion wait for confirmation. delTarget is
 * handed to the list content, which sets it to a file instead of deleting it. While delTarget is
 * non-null, a PrDialog is drawn after the frame.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.ScreenHeader

/**
 * Shared by every downloads row; DownloadsRowItem keeps the "delete" id for confirmation, so only
 * other entries reach onMenu.
 */
val MENU = listOf(
    MenuItem("share", "share", "Share"),
    MenuItem("delete", "delete", "Delete", true),
)

/** Lists the downloaded files and asks for confirmation before one is deleted. */
@Composable
internal fun DownloadsScreen(
    state: DownloadsState,
    onRow: (String) -> Unit,
    onShare: (String) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // File waiting for delete confirmation; null while no dialog is shown.
    val delTarget = remember { mutableStateOf<RowUi?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Downloads")
        // The note of the last open or delete, dismissed from its own row.
        state.line?.let { line ->
            PrRow(line.text, meta = line.detail, lead = { LeadIcon(line.icon ?: "info") }, onRemove = onDismiss, removeLabel = "Dismiss")
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.files.size, key = { state.files[it].id }, itemContent = DownloadsRowItem(state, onRow, onShare, delTarget))
        }
    }
    // Confirming calls onDelete with the captured file, then clears delTarget to close the dialog;
    // the other callbacks only clear it.
    delTarget.value?.let { f ->
        PrDialog(
            "Delete ${f.title}?", { delTarget.value = null },
            "Delete", { onDelete(f.id); delTarget.value = null },
            "Cancel", { delTarget.value = null }, danger = true,
        ) {}
    }
}
