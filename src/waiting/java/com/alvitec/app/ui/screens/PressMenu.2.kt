/*
 * Compose pieces for an editor screen: a padded block of body text, a horizontally scrolling row
 * of round chips built from a Review, and an editor row for one custom field. None of them keeps
 * the data itself. Chip taps go out through onChip, and every field edit or hidden toggle goes out
 * through onChange as a copy of the row. The caller must store that copy and pass it back before
 * the change shows. The only local state is whether a hidden value is currently revealed.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.theme.secret
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.RoundChip

// A run of body text, full width with horizontal padding. [muted] uses the dimmer colour.
@Composable
fun BodyBlock(body: String, modifier: Modifier = Modifier, muted: Boolean = false) =
    Text(
        text = body,
        style = KitType.Body,
        color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    )

/**
 * One filter chip per round of [review], with the review's current round selected.
 * Chips that are not pending are disabled and get a leading marker.
 */
@Composable
fun Chips(review: Review, onChip: (RoundChip) -> Unit) {
    // The padding comes after horizontalScroll, so it belongs to the scrolled content. It scrolls
    // with the chips rather than staying as a fixed inset, and chips wider than the screen can
    // still be reached.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        for (chip in review.chips) {
            // A chip is selected only when its round equals review.round, and it is clickable only
            // while pending. For example, a non-pending chip for round 2 shows disabled as "↗
            // Saved". A pending chip for the current round is both selected and enabled.
            FilterChip(
                selected = chip.round == review.round,
                enabled = chip.pending,
                onClick = { onChip(chip) },
                label = { chipLabel(chip) },
                leadingIcon = chip.takeIf { !it.pending }?.let { chipLeaving },
            )
        }
    }
}

/**
 * A pending chip shows its name. If the name is empty, it shows the one-based round instead, so
 * round 0 reads "Round 1". A non-pending chip always reads "Saved", whatever its name.
 */
private val chipLabel: @Composable (RoundChip) -> Unit = {
    Text(if (it.pending) it.name.ifEmpty { "Round ${it.round + 1}" } else "Saved")
}

/**
 * Marker placed before the label of every non-pending chip.
 */
private val chipLeaving: @Composable () -> Unit = { Text("↗ ") }

/**
 * Editor row for one custom field: its name, its value, and a switch that marks the value
 * as hidden.
 */
@Composable
fun CustomRow(
    row: CustomFieldUi,
    onChange: (CustomFieldUi) -> Unit,
    onRemove: (CustomFieldUi) -> Unit,
) {
    val rowId = row.id
    // Turning hidden off and back on leaves show as it was, because show is keyed only on the row
    // id.
    val hidden = row.hidden
    // Whether a hidden value is shown; starts hidden again whenever the row's id changes.
    val show = remember(rowId) { mutableStateOf(false) }
    val dim = MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            // The name field passes onRemove together with the current row to the trailing icon.
            // isError is fixed at false, so the name is never flagged.
            OutlinedTextField(
                value = row.name,
                label = { Text("Name") },
                leadingIcon = { workIcon(dim) },
                trailingIcon = { themeIcon(onRemove, row, dim) },
                singleLine = true,
                isError = false,
                onValueChange = { onChange(row.copy(name = it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )

            // Masking follows a single rule. A value that is not hidden is shown as typed. A
            // hidden value is masked unless show is true. The reveal icon and the password
            // keyboard appear only for hidden values. The start padding of 56dp lines this field
            // up under the name field's text, past its leading icon.
            OutlinedTextField(
                value = row.value,
                label = { Text("Value") },
                singleLine = true,
                onValueChange = { onChange(row.copy(value = it)) },
                textStyle = if (hidden) MaterialTheme.typography.secret
                    else MaterialTheme.typography.bodyLarge,
                visualTransformation = when {
                    !hidden -> VisualTransformation.None
                    show.value -> VisualTransformation.None
                    else -> PasswordVisualTransformation()
                },
                trailingIcon = if (!hidden) null else {
                    { passwordVisibilityIcon(show, dim) }
                },
                keyboardOptions = KeyboardOptions(
                    // Password keyboard for hidden values
                    keyboardType = if (hidden) KeyboardType.Password else KeyboardType.Text,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
            )
             // The whole row is one toggleable element with the switch role. Tapping anywhere on
             // it reports a copy of the row with hidden flipped, and accessibility services read
             // it as a single switch.
             Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = hidden,
                        role = Role.Switch,
                        onValueChange = { onChange(row.copy(hidden = it)) },
                    )
                    .padding(start = 56.dp, end = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    // label for toggle button
                    text = "Hidden",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                // With onCheckedChange null, the switch only displays the state. Clicks fall
                // through to the row's toggleable, so one tap cannot fire two changes.
                Switch(
                    checked = row.hidden,
                    onCheckedChange = null, // the row owns the toggle
                )
            }

    }
}
