/*
 * Pieces of the password screens that lowered callers name under PasswordScreensKt: the 2-step
 * code field, showing the current code with the part of its period that is left.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.MiniProgress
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
