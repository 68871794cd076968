package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alvitec.app.ui.kit.Opens
import com.alvitec.app.ui.kit.Kit.ReviewRow
import com.alvitec.core.vault.EditGroup
import com.alvitec.core.vault.EditRow

// Row at the given index of the group; shows the app's icon when one is cached.
internal fun OrganizeRowItem(
    group: EditGroup,
    onToggle: (EditRow, Boolean) -> Unit,
    onOpen: (EditRow) -> Unit,
    state: OrganizeState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val r = group.rows[index]
    val lead = r.app
        ?.let { state.appIcons[it]?.let { bmp -> appIconContent(bmp) } }
    ReviewRow(
        title = r.title,
        subtitle = r.meta,
        checked = r.on,
        onCheck = { b -> onToggle(r, b) },
        opens = Opens.Screen,
        trailing = lead,
        subtitleLines = 2,
        onClick = { onOpen(r) },
    )
}
