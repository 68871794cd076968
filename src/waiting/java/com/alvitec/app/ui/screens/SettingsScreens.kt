/*
 * Compose screens for settings, account, theme, per-app choices, usage and developer options, each
 * wrapping its rows in AppFrame and Section and building rows from PrRow, directly or through the
 * Row and Android helpers. The screens keep no app data: values arrive in state objects or
 * parameters and every change leaves through callbacks, so a toggle passes the negated current
 * value and shows the new value only once the caller recomposes with updated state. Only dialog
 * visibility is held locally with remember, and each dialog closes by clearing its flag in every
 * dismiss, confirm and cancel handler. CHOICE_ICONS is shared by AppsScreen for both row icons and
 * the picker's options.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Brightness
import com.alvitec.app.ui.Symbol
import com.alvitec.app.ui.kit.AppFrame
import com.alvitec.app.ui.kit.MiniProgress
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.core.browser.AppChoice

/**
 * Settings list whose toggles report the opposite of the current value in s, for example
 * onEnabled(false) when s.enabled is true, and whose info rows open local dialogs.
 */
@Composable
fun SettingsScreen(
    s: SettingsState,
    onClear: (Boolean) -> Unit,
    onEnabled: (Boolean) -> Unit,
    onPageChanged: (Boolean) -> Unit,
    onKeywords: (Boolean) -> Unit,
    onDeveloper: (Boolean) -> Unit,
) {
    // Local visibility flags for the About, Licenses and clear-history dialogs. They reset to
    // false whenever this composable leaves the composition.
    var about by remember { mutableStateOf(false) }
    var licenses by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    val c = MaterialTheme.colorScheme
    AppFrame({ Text("Settings") }, actions = { Text(s.version, color = MaterialTheme.colorScheme.onSurfaceVariant) }) {
        Section("Notifications") {
            // The On/Off text reflects s, not a local copy, so it changes only after the caller
            // feeds back new state.
            Row("notifications", "Enable", if (s.enabled) "On" else "Off") { onEnabled(!s.enabled) }
            Row("update", "Page changed", if (s.pageChanged) "On" else "Off") { onPageChanged(!s.pageChanged) }
            Row("text_fields", "Text matches", if (s.keywords) "On" else "Off") { onKeywords(!s.keywords) }
        }
        Section {
            // Tapping only opens the confirmation dialog; nothing is cleared until the user
            // confirms there.
            Row("delete", "Clear history", s.clear) { confirm = true }
        }
        Section("About") {
            Row("info", "Version", s.version) { about = true }
            Row("description", "Acknowledgments", "Licenses") { licenses = true }
            Row("code", "Developer", if (s.developer) "On" else "Off") { onDeveloper(!s.developer) }
        }
        // All three handlers close the dialog, so OK, Close and dismissing behave the same.
        if (about) PrDialog(
            "About",
            { about = false },
            "OK",
            { about = false },
            "Close",
            { about = false },
            danger = false,
        ) { Text(s.version, color = c.onSurfaceVariant) }
        if (licenses) PrDialog(
            "Licenses",
            { licenses = false },
            "OK",
            { licenses = false },
            "Close",
            { licenses = false },
            danger = false,
        ) { Text("Open source licenses", color = c.onSurfaceVariant) }
    }
    // Drawn after AppFrame rather than inside it. onClear is always called with true, and only
    // from the Clear button; Cancel and dismiss just hide the dialog.
    if (confirm) PrDialog(
        "Clear history?",
        { confirm = false },
        "Clear",
        { onClear(true); confirm = false },
        "Cancel",
        { confirm = false },
        danger = true,
    ) { Text("Visited pages will be removed.") }
}

/**
 * Row variant with a subtitle line and a trailing badge icon, where Row shows a text value.
 */
@Composable
fun Android(icon: String, label: String, detail: String, badge: String, onClick: () -> Unit) {
    PrRow(
        label,
        subtitle = detail,
        onClick = onClick,
        leading = { Symbol(icon, size = 20.dp, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        trailing = { Symbol(badge, size = 16.dp, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
    )
}

/**
 * Settings row with a leading icon; value, when given, appears as trailing text. Rows without a
 * value, such as the picker options, get no trailing content.
 */
@Composable
fun Row(icon: String, label: String, value: String? = null, onClick: () -> Unit) {
    PrRow(
        label,
        leading = { Symbol(icon, size = 20.dp, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        // The trailing slot is only filled when there is a value to show
        trailing = if (value == null) null else {
            { Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        },
        onClick = onClick,
    )
}

// ── Account ──────────────────────────────────────────────────────────
@Composable
fun AccountScreen(s: AccountState, onUpgrade: () -> Unit, onRestore: () -> Unit) {
    // Account summary with the monthly total on top and the plan actions below; upgrading and
    // restoring are left entirely to the callbacks.
    AppFrame({ Text("Account") }) {
        val c = MaterialTheme.colorScheme
        Section {
            MonthTotal(s, "This month")
        }
        Section("Plan") {
            PrRow("Upgrade", leading = { Symbol("star", size = 20.dp, tint = c.onSurfaceVariant) }, onClick = onUpgrade)
            PrRow("Restore purchase", leading = { Symbol("restore", size = 20.dp, tint = c.onSurfaceVariant) }, onClick = onRestore)
        }
    }
}

/**
 * Row plus progress bar for monthly use. The percentage truncates rather than rounds: spent =
 * 0.457 gives 45.7, which toInt turns into "45%". Without onClick the row is given no click
 * handler.
 */
@Composable
fun MonthTotal(s: AccountState, label: String, onClick: (() -> Unit)? = null) {
    PrRow(
        label,
        subtitle = s.pace,
        leading = { Symbol("data_usage", size = 20.dp, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        trailing = { Text("${(s.spent * 100).toInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant) },
        onClick = onClick,
    )
    // Start padding of 56 dp lines the bar up under the row label, to the right of the 20 dp
    // leading icon.
    MiniProgress(
        s.spent,
        modifier = Modifier.padding(start = 56.dp, end = 16.dp, bottom = 8.dp).fillMaxWidth(),
    )
}

// ── Theme ────────────────────────────────────────────────────────────
@Composable
fun ThemeScreen(s: ThemeState, onBrightness: (Brightness) -> Unit, onAccent: (AccentId) -> Unit, onEdit: (AccentId) -> Unit) {
    // Brightness and accent pickers; both only report the user's pick through callbacks.
    AppFrame({ Text("Theme") }) {
        Section("Brightness") {
            BrightnessSwitch(brightness = s.brightness, onBrightness = onBrightness)
        }
        Section("Accent") {
            // AppAccent turns the current accent and custom settings into a pair: first is the
            // selected id, second the custom value for the grid.
            val grid = AppAccent(s.accent, s.custom)
            // The grid may report a null id; such taps are dropped instead of being passed to
            // onAccent or onEdit.
            AccentGrid(selected = grid.first, custom = grid.second, onSelect = { id -> if (id != null) onAccent(id) }, onEdit = { id -> if (id != null) onEdit(id) })
        }
    }
}

// Pill-shaped segmented switch with one option per brightness mode.
@Composable
fun BrightnessSwitch(brightness: Brightness, onBrightness: (Brightness) -> Unit) {
    val c = MaterialTheme.colorScheme
    // Outer padding sits outside the outline border, and the 3 dp padding inside it insets the
    // segments so the highlighted pill does not touch the border. selectableGroup marks the
    // segments as one radio group for accessibility.
    Row(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(40.dp)
            .border(BorderStroke(1.dp, c.outline), CircleShape)
            .padding(3.dp)
            .semantics { selectableGroup() },
    ) {
        // List order sets segment order from left to right: Light, Dark, System.
        listOf(
            Brightness.Light to "light_mode",
            Brightness.Dark to "dark_mode",
            Brightness.System to "contrast",
        ).forEach { (mode, icon) ->
            val selected = mode == brightness
            // Equal weights split the width evenly. Clipping before background and clickable keeps
            // both the highlight and the press ripple rounded.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clip(CircleShape)
                    .then(if (selected) Modifier.background(c.secondaryContainer) else Modifier)
                    .clickable(role = Role.RadioButton) { onBrightness(mode) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected segment swaps its mode icon for a check mark.
                Symbol(
                    if (selected) "check" else icon,
                    tint = if (selected) c.onSecondaryContainer else c.onSurfaceVariant,
                    size = 18.dp,
                )
                // The label is the mode's own name, not a separate display string.
                Text(
                    mode.name,
                    Modifier.padding(start = 8.dp),
                    color = if (selected) c.onSecondaryContainer else c.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

// ── Apps ─────────────────────────────────────────────────────────────
@Composable
fun AppsScreen(apps: List<Pair<String, AppChoice>>, onPick: (String, AppChoice) -> Unit) {
    // Name of the app whose choice dialog is open, or null when no dialog is shown.
    var picker by remember { mutableStateOf<String?>(null) }
    AppFrame({ Text("Apps") }) {
        val c = MaterialTheme.colorScheme
        Section {
            // Each icon comes from CHOICE_ICONS.getValue, which throws for a choice missing from
            // the map, so every AppChoice that can appear here needs an entry.
            apps.forEach { (name, choice) ->
                PrRow(
                    name,
                    subtitle = choice.name,
                    leading = { Symbol(CHOICE_ICONS.getValue(choice), size = 20.dp, tint = c.onSurfaceVariant) },
                    onClick = { picker = name },
                )
            }
        }
        // One dialog at a time, titled with the tapped app's name.
        picker?.let { name ->
            PrDialog(name, { picker = null }, "Done", { picker = null }, "Cancel", { picker = null }, danger = false) {
                // Options follow the map's insertion order: Open, Ask, Page.
                CHOICE_ICONS.forEach { (choice, icon) ->
                    Row(icon, choice.name) {
                        // Report the pick first, then close the dialog; Done and Cancel close it
                        // without reporting anything.
                        onPick(name, choice)
                        picker = null
                    }
                }
            }
        }
    }
}

// ── Usage ────────────────────────────────────────────────────────────
@Composable
fun UsageScreen(s: UsageState) {
    AppFrame({ Text("Usage") }) {
        val c = MaterialTheme.colorScheme
        // Shows the month string alone in large monospace text.
        Text(s.month, style = MaterialTheme.typography.displayMedium.copy(fontFamily = FontFamily.Monospace), color = c.onSurface, modifier = Modifier.padding(horizontal = 16.dp))
    }
}

// ── Developer ────────────────────────────────────────────────────────
@Composable
fun DeveloperScreen(enabled: Boolean, onEnabled: (Boolean) -> Unit, onReset: (Boolean) -> Unit) {
    // Null means no dialog. False asks to reset everything; true asks to reset everything except
    // saved passwords.
    var confirm by remember { mutableStateOf<Boolean?>(null) }
    AppFrame({ Text("Developer") }) {
        val c = MaterialTheme.colorScheme
        Section("Status") {
            PrRow(
                if (enabled) "On" else "Off",
                subtitle = if (enabled) "Enabled." else "Hidden.",
                leading = { Symbol("code", size = 20.dp, tint = c.onSurfaceVariant) },
                onClick = { onEnabled(!enabled) },
            )
        }
        Section {
            // While the developer switch is off, both reset rows get a null click handler, so no
            // dialog can open.
            PrRow("Reset everything", leading = { Symbol("close", size = 20.dp, tint = c.onSurfaceVariant) }, onClick = if (enabled) ({ confirm = false }) else null)
            PrRow("Reset everything but passwords", leading = { Symbol("close", size = 20.dp, tint = c.onSurfaceVariant) }, onClick = if (enabled) ({ confirm = true }) else null)
        }
    }
    // The stored flag picks the title and body text and is passed unchanged to onReset, so
    // onReset(true) means passwords are kept.
    confirm?.let { reset ->
        val message = when (reset) { true -> "Reset everything but passwords?"; else -> "Reset everything?" }
        PrDialog(
            message,
            { confirm = null },
            "Reset",
            { onReset(reset); confirm = null },
            "Cancel",
            { confirm = null },
            danger = true,
        ) { Text(if (reset) "Saved passwords are kept." else "All data is removed.") }
    }
}

/**
 * Icon names for each app choice, used for the leading icon in AppsScreen rows and, in this order,
 * as the options in its picker dialog.
 */
val CHOICE_ICONS = mapOf(
    AppChoice.Open to "open_in_new",
    AppChoice.Ask to "help",
    AppChoice.Page to "web",
)
