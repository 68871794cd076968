package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvitec.app.ui.kit.DataRow
import com.alvitec.app.ui.kit.RowUi

// Row at the given index of the downloads list; "Delete" from the menu only marks the file for
// confirmation, "Share" shares it at once.
internal fun DownloadsRowItem(
    state: DownloadsState,
    onOpen: (String) -> Unit,
    onShare: (String) -> Unit,
    pendingDelete: MutableState<RowUi?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val f = state.files[index]
    DataRow(
        ui = f,
        onClick = { onOpen(f.id) },
        menu = MENU.map { it.label },
        onMenu = { label -> if (label == "Delete") pendingDelete.value = f else onShare(f.id) },
    )
}
