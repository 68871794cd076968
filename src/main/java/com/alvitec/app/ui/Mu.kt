/*
 * The task sheet's small design set: the ink tokens and the two type faces it reads through
 * LocalTokens and LocalFonts, a filled and a ghost button, a spinner, a quiet caption, the
 * verdict line of an ended task and the list of its steps. Tokens and faces default to the
 * Material theme's colours and the app's Sans Flex, so the sheet draws without a provider.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvitec.app.ui.theme.SansCode
import com.alvitec.app.ui.theme.SansFlex
import com.alvitec.core.agents.Step

/** The sheet's inks: [ink] for text, [ink2] for secondary lines, [oldGold] for running work. */
data class Tokens(val ink: Color, val ink2: Color, val oldGold: Color)

/** The sheet's faces: [voice] for what the task says, [jot] for what it asks. */
data class Fonts(val voice: FontFamily, val jot: FontFamily)

/** The tokens in force; these defaults until a screen provides its own. */
val LocalTokens = compositionLocalOf { Tokens(Color(0xFF1B1B1B), Color(0xFF5E5E5E), Color(0xFFB08D3C)) }

/** The faces in force. */
val LocalFonts = compositionLocalOf { Fonts(SansFlex, SansCode) }

/** The sheet's text styles. */
object MuTyp {
    /** A 15/20 sp style in [family]; callers copy it to other sizes. */
    fun font(family: FontFamily): TextStyle = TextStyle(fontFamily = family, fontSize = 15.sp, lineHeight = 20.sp)
}

/** The sheet's main button. */
@Composable
fun MuButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(onClick, modifier) { Text(label) }
}

/** A button without a fill, for the lesser choice. */
@Composable
fun MuGhost(label: String, onClick: () -> Unit) {
    TextButton(onClick) { Text(label) }
}

/** A small spinner in [tone]. */
@Composable
fun MuSpinner(tone: Color, size: Dp, modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier.size(size), color = tone, strokeWidth = 1.5.dp)
}

/** A quiet caption line. */
@Composable
fun MuQuiet(text: String, tokens: Tokens, fonts: Fonts) {
    Text(text, color = tokens.ink2, style = MuTyp.font(fonts.voice).copy(fontSize = 12.sp))
}

/** An ended task's verdict; a stopped task's reads in the error colour. */
@Composable
fun MuVerdict(text: String, stopped: Boolean, tokens: Tokens, fonts: Fonts) {
    val ink = if (stopped) MaterialTheme.colorScheme.error else tokens.ink
    Text(text, color = ink, style = MuTyp.font(fonts.jot).copy(fontSize = 17.sp, lineHeight = 23.sp))
}

/** The steps a running task has done, one line each with its detail under it. */
@Composable
fun TaskSteps(done: List<Step>, tokens: Tokens, fonts: Fonts, modifier: Modifier = Modifier) {
    Column(modifier) {
        done.forEach { step ->
            Text("· ${step.title}", color = tokens.ink, style = MuTyp.font(fonts.voice).copy(fontSize = 13.sp))
            step.detail?.let { Text(it, color = tokens.ink2, fontSize = 11.sp) }
        }
    }
}

/** The steps of a run as the task view holds them (an untyped list). */
fun steps(list: List<*>?): List<Step> = list.orEmpty().filterIsInstance<Step>()

/** Seconds as minutes and seconds: 90 gives "1:30". */
fun engineFuge(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
