/*
 * Pieces of the password screens that lowered callers name under PasswordScreensKt: the 2-step
 * code field, showing the current code with the part of its period that is left, the password
 * generator dialog, and the header and list of the password edit form.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.MiniProgress
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.ScreenHeader

/**
 * The current 2-step code, e.g. "123 456" with "12 s left" below it and a bar that empties with
 * the period; tapping the row hands on to [onCopy].
 */
@Composable
fun CodeField(ui: CodeUi, onCopy: () -> Unit) {
    PrRow(
        ui.code,
        meta = "${ui.secondsLeft} s left",
        lead = { LeadIcon("pin") },
        end = { MiniProgress(ui.secondsLeft / ui.period.coerceAtLeast(1).toFloat(), Modifier.width(40.dp)) },
        titleStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace),
        onClick = onCopy,
    )
}

/**
 * The password generator: the generated password over its length slider (8 to 64) and the digits
 * and symbols switches, each change handing the new setting on; "Again" makes a new one, "Use"
 * puts it in the password field, "Copy" copies it, and dismissing closes the dialog.
 */
@Composable
fun GeneratorDialog(
    state: GeneratorState,
    onLength: (Int) -> Unit,
    onDigits: (Boolean) -> Unit,
    onSymbols: (Boolean) -> Unit,
    onAgain: () -> Unit,
    onUse: () -> Unit,
    onCopy: () -> Unit,
    onDismiss: () -> Unit,
) {
    PrDialog("New password", onDismiss, "Use", onUse, "Copy", onCopy, icon = "password") {
        Column {
            Text(state.password, style = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace))
            Text("Length \u00b7 ${state.length}")
            // One step per character between 8 and 64.
            Slider(state.length.toFloat(), { onLength(it.toInt()) }, valueRange = 8f..64f, steps = 55)
            PrRow("Digits", lead = null, end = { Switch(state.digits, onDigits) }, onClick = { onDigits(!state.digits) })
            PrRow("Symbols", lead = null, end = { Switch(state.symbols, onSymbols) }, onClick = { onSymbols(!state.symbols) })
            PrRow("Again", lead = { LeadIcon("refresh") }, onClick = onAgain)
        }
    }
}

/** The edit form's header: the item's title, and Done, which saves or leaves through [onDone]. */
@Composable
internal fun PasswordEditHeader(state: PasswordEditState, onDone: () -> Unit) =
    ScreenHeader(state.title, actions = { WordAction("Done", onDone) })

/**
 * The edit form's list: one field per [EditField] (a secret one masked until its eye is tapped,
 * a field with an action offering it, e.g. the generator), the custom fields with their editor
 * rows and "Add a field", the linked apps as chips that unlink when tapped, and the form's line.
 */
@Composable
internal fun PasswordEditBody(
    state: PasswordEditState,
    onField: (String, String) -> Unit,
    onAction: (String) -> Unit,
    onCustom: (CustomFieldUi) -> Unit,
    onRemoveCustom: (String) -> Unit,
    onAddCustom: () -> Unit,
    onRemoveApp: (String) -> Unit,
) {
    Column {
        state.line?.let { Para(it.text) }
        LazyColumn {
            items(state.fields.filterIsInstance<EditField>(), key = { it.id }) { f -> EditRow(f, onField, onAction) }
            items(state.custom, key = { "custom-" + it.id }) { row -> CustomRow(row, onCustom) { onRemoveCustom(it.id) } }
            item { PrRow("Add a field", lead = { LeadIcon("add") }, onClick = onAddCustom) }
            // The app chips: a tap unlinks the app, each chip read as "Remove" and its name.
            if (state.apps.isNotEmpty()) item {
                PasswordEditScreenLambda3(0).also {
                    it.state = state
                    it.function = { chip -> onRemoveApp(chip.pkg) }
                }(this, currentComposer, 0)
            }
        }
    }
}

// One field of the form; a secret shows as dots until its eye is tapped.
@Composable
private fun EditRow(f: EditField, onField: (String, String) -> Unit, onAction: (String) -> Unit) {
    val shown = remember(f.id) { mutableStateOf(false) }
    OutlinedTextField(
        f.value,
        { onField(f.id, it) },
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        label = { Text(f.label) },
        leadingIcon = { LeadIcon(f.icon) },
        trailingIcon = when {
            f.action != null -> { { WordAction(f.action, { onAction(f.id) }) } }
            // The eye, in the scheme's muted colour.
            f.secret -> {
                val scheme = MaterialTheme.colorScheme
                { PasswordEditScreenLambda12(0).also { it.state = shown; it.scheme = scheme }(currentComposer, 0) }
            }
            else -> null
        },
        visualTransformation = if (f.secret && !shown.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (f.digits) KeyboardType.Number else if (f.secret) KeyboardType.Password else KeyboardType.Text),
        singleLine = f.lines == 1,
        minLines = f.lines,
    )
}
