/*
 * Shows the downloads list inside AppFrame and makes deletion wait for confirmation. delTarget is
 * handed to the list content, which sets it to a file instead of deleting it. While delTarget is
 * non-null, a PrDialog is drawn after the frame.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.alvitec.app.ui.kit.AppFrame
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.liveFillSlot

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
fun DownloadsScreen(
    state: DownloadsState,
    onOpen: (RowUi) -> Unit,
    onMenu: (RowUi) -> Unit,
    onDelete: (RowUi) -> Unit,
    onBack: () -> Unit,
) {
    // File waiting for delete confirmation; null while no dialog is shown.
    val delTarget = remember { mutableStateOf<RowUi?>(null) }
    AppFrame(
        nav = liveFillSlot(),
        header = downloadsHeaderContent(state, onBack),
        content = downloadsContent(onOpen, onMenu, state, delTarget),
    )
    // Confirming calls onDelete with the captured file, then clears delTarget to close the dialog;
    // the other callback only clears it.
    delTarget.value?.let { f ->
        PrDialog(
            "Delete ${f.title}?", { delTarget.value = null },
            "Delete", { onDelete(f); delTarget.value = null },
            "Cancel", null, null, true,
        ) {}
    }
}
