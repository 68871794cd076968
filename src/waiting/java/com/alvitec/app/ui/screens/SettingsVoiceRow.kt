/*
 * Adds three list items for the voice settings, each a row whose switch mirrors one Boolean in
 * SettingsState. Nothing is changed here directly: every toggle hands onMutate a lambda that
 * copies AlviTecState with that field inverted. The flip is applied to whatever state onMutate
 * passes in, not to the snapshot s.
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
    onMutate: (AlviTecState.() -> AlviTecState) -> Unit,
) {
    // Header and first row share one item, so they scroll as a unit. The row tap and the switch
    // send the same inverting lambda, and the switch's own new value is ignored.
    item {
        SectionHeader("Voice")
        PrRow(
            "Direct voice commands",
            sub = if (s.directCommands) "“Go back”, “Reload”, “Scroll down” run at once"
                  else "Every spoken word goes through AlviTec",
            leading = { Icon(Icons.Outlined.Mic, contentDescription = null) },
            onClick = { onMutate { copy(directCommands = !directCommands) } }
        ) { Switch(s.directCommands, { onMutate { copy(directCommands = !directCommands) } }) }
    }
    item {
        PrRow(
            "Saver keywords",
            sub = if (s.saver) "“saving data” and “goodbye radio” can switch data saver on, but never off"
                  else "No keyword can change data saver",
            onClick = { onMutate { copy(saver = !saver) } }
        ) { Switch(s.saver, { onMutate { copy(saver = !saver) } }) }
    }
    item {
        PrRow(
            "Show codes while entering",
            sub = if (s.codesPanel) "A floating panel offers captured codes while a field is open"
                  else "Panel off \u00b7 voice-fill still works",
            onClick = { onMutate { copy(codesPanel = !codesPanel) } }
        ) { Switch(s.codesPanel, { onMutate { copy(codesPanel = !codesPanel) } }) }
    }
}
