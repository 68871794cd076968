/*
 * The picker's two pieces: a vault item as a tappable row (its lead, title and subtitle as the
 * password list shows them), and the centred note the picker shows while the vault is empty, with
 * an optional button.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.Lead
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.core.vault.ItemMeta

/** [meta] as a list row; a tap runs [onClick]. */
@Composable
internal fun ItemRow(meta: ItemMeta, onClick: () -> Unit) {
    val ui = VaultForms.row(meta, null)
    PrRow(ui.title, meta = ui.meta, lead = { Lead(ui.lead) }, onClick = onClick)
}

/** A centred [title] over [sub]; with an [action], a button that runs [onAction]. */
@Composable
internal fun CenterEmpty(title: String, sub: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            sub,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (action != null) TextButton(onAction) { Text(action) }
    }
}
