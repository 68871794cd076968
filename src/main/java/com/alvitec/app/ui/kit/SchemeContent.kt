/*
 * Wraps a Symbol or a Text as composable content whose color is picked from a given ColorScheme by
 * one flag.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.alvitec.app.ui.Symbol

private class SchemeContent(private val text: String, private val onPrimary: Boolean, private val scheme: ColorScheme) : @Composable () -> Unit {
    /**
     * True selects onPrimary and false selects primary; the size is fixed at 18.
     */
    @Composable override fun invoke() = Symbol(text, color = if (onPrimary) scheme.onPrimary else scheme.primary, size = 18.dp)
}

private class ErrorSymbolContent(private val text: String, private val isError: Boolean, private val scheme: ColorScheme) : @Composable () -> Unit {
    /**
     * When there is no error, the color falls back to secondary.
     */
    @Composable override fun invoke() = Symbol(text, color = if (isError) scheme.error else scheme.secondary)
}

private class ErrorTextContent(private val text: String, private val isError: Boolean, private val scheme: ColorScheme) : @Composable () -> Unit {
    /**
     * Colors come from the passed scheme, but the typography is read from MaterialTheme during
     * composition.
     */
    @Composable override fun invoke() = Text(text, color = if (isError) scheme.error else scheme.tertiary, style = MaterialTheme.typography.headlineSmall)
}
