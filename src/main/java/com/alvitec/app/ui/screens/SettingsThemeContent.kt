/*
 * Builds the theme screen as one column: a header, the brightness switch, a grid of colour
 * swatches and the start-logo row. State is only read from s. The brightness and swatch picks go
 * out through their callbacks, the logo switch turns the start animation on or off, and the logo
 * row plays it again.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Brightness
import com.alvitec.app.ui.ThemeChoice
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.ScreenHeader
import com.alvitec.app.ui.kit.ThemeSwatch

/* ── Theme ──────────────────────────────────────────────────────── */

@Composable
internal fun ThemeScreen(
    state: ThemeState,
    onBrightness: (Brightness) -> Unit,
    onTheme: (ThemeChoice) -> Unit,
    onReplay: () -> Unit,
    onIntro: (Boolean) -> Unit,
) {
    val s = state
    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader("Theme")
        BrightnessSwitch(s.brightness, onBrightness)
        /* Swatches laid out in rows of equal width. */
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp).semantics { selectableGroup() },
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // chunked(3) cuts the entries into rows of up to three, so seven choices give rows of
            // 3, 3 and 1. weight(1f) splits each row's width equally among its swatches.
            for (row in ThemeChoice.entries.chunked(3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (c in row) {
                        // A swatch is marked selected when it equals s.choice. Tapping it sends
                        // that entry.
                        ThemeSwatch(
                            choice = c,
                            dark = s.dark,
                            selected = c == s.choice,
                            onClick = { onTheme(c) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // The switch shows whether the logo plays at start and turns it on or off; tapping the row
        // plays it again now.
        PrRow(
            "Logo at start",
            meta = "A short animation when AlviTec opens from its icon \u00b7 a tap skips it",
            lead = { Icon(Icons.Outlined.PlayCircle, contentDescription = null) },
            metaMaxLines = 2,
            onClick = onReplay,
            end = { Switch(checked = s.intro, onCheckedChange = onIntro) },
        )
    }
}
