/*
 * Pairs a ShieldLook with the lines the shield card lists, and builds the card's text from them:
 * each line's title over its detail, with a bad line's title in the alert colour.
 */
package com.alvitec.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** The shield's verdict and its lines, compared by value. */
data class ShieldUi(val look: ShieldLook, val lines: List<ShieldLine>)

/**
 * The card text: for lines "Secure connection" (detail "What you send…") and a bad "On Google's
 * list of unsafe sites", the titles are medium weight, the second in [alert], and a blank line
 * separates the two entries.
 */
fun ShieldUi.label(alert: Color): AnnotatedString = buildAnnotatedString {
    lines.forEachIndexed { i, line ->
        if (i > 0) append("\n\n")
        withStyle(SpanStyle(fontWeight = FontWeight.Medium, color = if (line.bad) alert else Color.Unspecified)) {
            append(line.title)
        }
        if (line.detail.isNotEmpty()) append("\n" + line.detail)
    }
}
