/*
 * Shows the voice-control intro screen: a scrolling explanation with a privacy note and example
 * phrases, above two fixed buttons. MicScreen lays out the content and hands the enable and skip
 * callbacks straight to ScreenButton. The screen keeps no state of its own, so the caller decides
 * what happens after either tap.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitGlyph
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LocalVoiceGlow
import com.alvitec.app.ui.kit.SerifDisplay
import com.alvitec.app.ui.kit.VoiceGlow

/**
 * Each pair becomes one example row in list order: the first string is shown quoted on the left,
 * the second as the short caption on the right.
 */
private val examples = listOf(
    "Go back" to "Runs at once",
    "Is this recipe vegan?" to "Answers from the page",
    "Compare budget e-readers" to "Writes it up as a page",
    "Download my last invoice" to "Does it on the site",
    "Remember I'm vegetarian" to "Keeps it in mind",
)

/**
 * Explains voice control and asks the user to enable the microphone or skip for now.
 */
@Composable
internal fun MicScreen(onUse: () -> Unit, onLater: () -> Unit) {
    // Backgrounds come before the status and navigation bar padding, so the colour fills behind
    // the system bars while the content stays inset from them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // weight(1f) gives this scrolling area all the height the button column leaves over, so
        // the buttons stay pinned at the bottom however long the content is. Because the padding
        // follows verticalScroll, the 32dp top gap sits inside the scrolled content and scrolls
        // away with it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 32.dp),
        ) {
            val glow = remember { VoiceGlow().apply { on = true; level.floatValue = 0.55f } }
            Box(
                Modifier.padding(start = 16.dp).size(56.dp),
                contentAlignment = Alignment.Center,
            ) { CompositionLocalProvider(LocalVoiceGlow provides glow) { } }
            Text(
                "Just say what you want",
                style = KitType.Value.copy(fontFamily = SerifDisplay),
                color = Kit.text,
                modifier = Modifier.padding(horizontal = 16.dp).padding(top = 16.dp),
            )
            Text(
                "AlviTec listens while it's open. Talk casually, in English: no button to hold, no wake word.",
                style = KitType.Body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp).padding(top = 8.dp),
            )
            // The padding comes before heightIn, so the 52dp minimum applies inside the padding.
            // The row is therefore at least 20 + 52 + 12 = 84dp tall.
            Row(
                Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 12.dp).heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 28dp slot centres the lock glyph, so the text column always starts at
                // the same offset whatever the glyph's own width.
                Box(Modifier.padding(start = 16.dp).width(28.dp), contentAlignment = Alignment.Center) {
                    KitGlyph("lock", Modifier, MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f).padding(end = 16.dp)) {
                    Text("Your voice never leaves your device", style = KitType.ListTitle, color = Kit.text)
                    Text(
                        "A speech model on this phone hears you",
                        style = KitType.Second, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Destructures each pair into the quoted phrase and its caption.
            examples.forEach { (phrase, does) ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In a Row, unweighted children are measured first. The caption therefore
                    // keeps its full width, and this weighted phrase takes what is left, ending in
                    // an ellipsis when it does not fit.
                    Text(
                        "“$phrase”", style = KitType.Field, color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        does, style = KitType.Second, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
            }
        }
        // Sits outside the weighted scrolling column, so both buttons are always visible, with 8dp
        // between them.
        Column(Modifier.padding(top = 12.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The inverse colours give the enable action more contrast than the skip button below
            // it.
            ScreenButton(
                "Enable mic",
                containerColor = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                onClick = onUse,
            )
            ScreenButton(
                "Skip for now",
                containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = onLater,
            )
        }
    }
}

/**
 * Draws a full-width, 48dp-tall rounded button. The 16dp horizontal padding is applied before
 * clip, background and clickable, so the margin lies outside both the fill and the touch area.
 * Clipping before background and clickable makes the fill and the press ripple follow the 14dp
 * corners.
 */
@Composable
private fun ScreenButton(label: String, containerColor: Color, contentColor: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(containerColor)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is held to one line so the button keeps its fixed 48dp height.
        Text(label, style = KitType.Word, color = contentColor, maxLines = 1)
    }
}
