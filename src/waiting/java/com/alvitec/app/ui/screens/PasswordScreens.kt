/*
 * Pieces of the password screens that lowered callers name under PasswordScreensKt: the 2-step
 * code field, showing the current code with the part of its period that is left, and the
 * password generator dialog.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.MiniProgress
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.PrRow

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
