/*
 * Adds one list item with the QA mode toggle. The row tap reports !qa, and the Switch passes its
 * requested value straight to onToggle, so the shown state changes only when the caller updates
 * qa.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import com.alvitec.app.ui.kit.PrRow

internal fun LazyListScope.QaRow(qa: Boolean, onToggle: (Boolean) -> Unit) {
    item {
        PrRow(
            "QA mode", meta = "Sends a detailed timeline of your use to the developer \u00b7 never passwords or codes",
            lead = { Icon(Icons.Outlined.BugReport, contentDescription = null) },
            metaMaxLines = 2,
            onClick = { onToggle(!qa) },
            end = { Switch(qa, onToggle) },
        )
    }
}
