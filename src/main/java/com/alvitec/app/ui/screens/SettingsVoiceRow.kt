/*
 * Adds three list items for the voice settings, each a row whose switch mirrors one Boolean in
 * SettingsState. Nothing is changed here directly: every toggle hands its Setting to onAction,
 * and the switch shows the new value once the caller recomposes with a new state.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.SectionHeader

/** Voice settings: direct commands, saver keywords and the codes panel. */
internal fun LazyListScope.VoiceSection(
    s: SettingsState,
    onAction: (Setting) -> Unit,
) {
    // Header and first row share one item, so they scroll as a unit. The row tap and the switch
    // send the same Setting, and the switch's own new value is ignored.
    item {
        SectionHeader("Voice")
        PrRow(
            "Direct voice commands",
            meta = if (s.directCommands) "“Go back”, “Reload”, “Scroll down” run at once"
                  else "Every spoken word goes through AlviTec",
            lead = { Icon(Icons.Outlined.Mic, contentDescription = null) },
            onClick = { onAction(Setting.DirectCommands) },
            end = { Switch(s.directCommands, { onAction(Setting.DirectCommands) }) },
        )
    }
    item {
        PrRow(
            "Saver keywords",
            meta = if (s.saver) "“saving data” and “goodbye radio” can switch data saver on, but never off"
                  else "No keyword can change data saver",
            lead = null,
            onClick = { onAction(Setting.Saver) },
            end = { Switch(s.saver, { onAction(Setting.Saver) }) },
        )
    }
    item {
        PrRow(
            "Show codes while entering",
            meta = if (s.codesPanel) "A floating panel offers captured codes while a field is open"
                  else "Panel off \u00b7 voice-fill still works",
            lead = null,
            onClick = { onAction(Setting.CodesPanel) },
            end = { Switch(s.codesPanel, { onAction(Setting.CodesPanel) }) },
        )
    }
}
