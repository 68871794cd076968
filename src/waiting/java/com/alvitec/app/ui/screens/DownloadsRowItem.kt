package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvitec.app.ui.kit.DataRow
import com.alvitec.app.ui.kit.RowUi

// Row at the given index of the downloads list; "delete" from the menu only
// marks the file for confirmation.
internal fun DownloadsRowItem(
    state: DownloadsState,
    onOpen: (RowUi) -> Unit,
    onMenu: (RowUi) -> Unit,
    pendingDelete: MutableState<RowUi?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val f = state.files[index]
    DataRow(
        row = f,
        onClick = { onOpen(f) },
        menu = MENU,
        onMenu = { m -> if (m.id == "delete") pendingDelete.value = f else onMenu(f) },
    )
}
