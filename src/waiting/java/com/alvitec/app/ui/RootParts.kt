/*
 * Small pieces RootLambda38's bodies draw: one choice of the move-to-group dialog, a radio button
 * beside its label, and the rows of the downloads list.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.DataRow
import com.alvitec.app.ui.screens.DownloadsState

/** One choice of the move dialog: [label] with a radio button marked when [selected]. */
@Composable
internal fun moveDialogChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick)
        Text(label)
    }
}

/**
 * The downloaded files as rows keyed by file id: a tap opens the file through [onOpen], and each
 * row's remove action deletes it through [onDelete]; [openMenu] is the row whose menu shows, which
 * the rows' own menus keep.
 */
@Suppress("UNUSED_PARAMETER")
internal fun LazyListScope.downloadItems(
    downloads: DownloadsState,
    onOpen: (Any?) -> Unit,
    onDelete: (Any?) -> Unit,
    openMenu: MutableState<Any?>,
) {
    items(downloads.files.size, key = { downloads.files[it].id }) { index ->
        val file = downloads.files[index]
        DataRow(file, onClick = { onOpen(file.id) }, onRemove = { onDelete(file.id) }, removeLabel = "Delete")
    }
}
