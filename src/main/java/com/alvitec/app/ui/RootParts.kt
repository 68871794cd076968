/*
 * Small pieces RootLambda38's bodies draw: one choice of the move-to-group dialog, a radio button
 * beside its label, the rows of the downloads list, and the parts of the usage list: a top space,
 * the month's total, the heading over the purposes, a note when there are none, and one row per
 * purpose as the usage screen draws it.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import com.alvitec.app.ui.kit.EndValue
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.SectionHeader
import com.alvitec.app.ui.screens.MonthTotal
import com.alvitec.app.ui.screens.PurposeRowState
import com.alvitec.app.ui.screens.UsageState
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

/** The space above the usage list's total. */
@Composable
internal fun UsagePadding() = Spacer(Modifier.height(8.dp))

/** The month's total at the head of the usage list. */
@Composable
internal fun UsageBar(state: UsageState) = MonthTotal(state.total, "Total")

/** The heading over the usage rows by purpose. */
@Composable
internal fun UsageCaption() = SectionHeader("By purpose")

/** A note in the usage list, such as why no purposes show. */
@Composable
internal fun Blurb(text: String) = Para(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

/** One purpose's row: its calls and tokens below the title, the cost at the end. */
@Composable
internal fun UsageRowCard(row: PurposeRowState) =
    PrRow(row.title, meta = row.meta, metaMaxLines = 2, lead = { LeadIcon(row.icon) }, end = { EndValue(row.cost) })
