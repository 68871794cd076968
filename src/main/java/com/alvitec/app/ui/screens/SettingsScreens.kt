/*
 * Compose screens for settings, account, per-app choices, usage and developer options, each a
 * screen header over a list of rows built from PrRow, directly or through the Row and Android
 * helpers, plus the brightness switch of the theme screen. The screens keep no app data: values
 * arrive in state objects or parameters and every change leaves through callbacks, so a toggle
 * reports its row and shows the new value only once the caller recomposes with updated state.
 * Only menu and dialog visibility is held locally with remember, and each dialog closes by
 * clearing its flag in every dismiss, confirm and cancel handler. CHOICE_ICONS is shared by
 * AppsScreen for both row icons and the picker's options.
 */
package com.alvitec.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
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
import com.alvitec.app.ui.kit.EndValue
import com.alvitec.app.ui.kit.LocalScreenBack
import com.alvitec.app.ui.kit.Lead
import com.alvitec.app.ui.kit.PicturesLambda7
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.LockResetLeadIcon
import com.alvitec.app.ui.kit.MiniProgress
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.ResetNotice
import com.alvitec.app.ui.kit.RestartLeadIcon
import com.alvitec.app.ui.kit.ScreenHeader
import com.alvitec.app.ui.kit.SectionHeader
import com.alvitec.app.vault.provider.ProviderState
import com.alvitec.core.browser.AppChoice

/**
 * The settings list drawn from [state]. Every row that acts hands its [Setting] to [onAction],
 * for example Setting.Saver when the saver row or its switch is tapped; the shown values change
 * only once the caller recomposes with a new state. The search and language menus report their
 * pick through [onSearch] and [onTranslateTo], a standing "always" wish is forgotten through
 * [onForget] with its row id, and [onOpen] opens a link.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun SettingsScreen(
    state: SettingsState,
    onAction: (Setting) -> Unit,
    onSearch: (String) -> Unit,
    onTranslateTo: (LanguageUi) -> Unit,
    onForget: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    // Local visibility flags for the two menus and the clear-history dialog. They reset to false
    // whenever this composable leaves the composition.
    val searchMenu = remember { mutableStateOf<Any?>(false) }
    val languageMenu = remember { mutableStateOf<Any?>(false) }
    var confirm by remember { mutableStateOf(false) }
    val c = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Settings")
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 72.dp)) {
            // The first item: theme, account, saver, search, translation, default browser and apps.
            item {
                SettingsScreensKtExternalSyntheticLambda13().also {
                    it.`f$0` = state
                    it.`f$1` = onAction as (Any?) -> Any?
                    it.`f$2` = c
                    it.`f$3` = onSearch as (Any?) -> Any?
                    it.`f$4` = searchMenu
                    it.`f$5` = onTranslateTo as (Any?) -> Any?
                    it.`f$6` = languageMenu
                }(this, currentComposer, 0)
            }
            item {
                SectionHeader("Passwords")
                PrRow(
                    "Password provider",
                    meta = when (state.passwordProvider) {
                        ProviderState.On -> "AlviTec fills passwords and passkeys"
                        ProviderState.Partial -> "AlviTec fills passwords \u00b7 passkeys are off"
                        ProviderState.Off -> "Off \u00b7 tap to choose AlviTec"
                    },
                    lead = { LeadIcon("password") },
                    onClick = { onAction(Setting.PasswordProvider) },
                )
                // The code sources show only where the phone can offer them; a null state hides the row.
                state.smsCodes?.let { on ->
                    PrRow(
                        "Codes from messages",
                        meta = if (on) "On" else if (state.smsBlocked) "Allowed only in Android settings" else "Off",
                        lead = { LeadIcon("sms") },
                        end = { Switch(on, { onAction(Setting.SmsCodes) }) },
                        onClick = { onAction(Setting.SmsCodes) },
                    )
                }
                state.notificationCodes?.let { on ->
                    PrRow(
                        "Codes from notifications",
                        meta = if (on) "On" else "Off",
                        lead = { LeadIcon("notifications") },
                        end = { Switch(on, { onAction(Setting.NotificationCodes) }) },
                        onClick = { onAction(Setting.NotificationCodes) },
                    )
                }
                PrRow("Export passwords", lead = { LeadIcon("upload") }, onClick = { onAction(Setting.ExportPasswords) })
            }
            VoiceSection(state, onAction)
            // Each standing wish can be forgotten from its row.
            if (state.always.isNotEmpty()) {
                item { SectionHeader("Always") }
                items(state.always, key = { it.id }) { row ->
                    PrRow(row.title, meta = row.meta, lead = { Lead(row.lead) }, onRemove = { onForget(row.id) }, removeLabel = "Forget")
                }
            }
            item {
                SectionHeader("Backup")
                PrRow("Back up", lead = { LeadIcon("upload") }, onClick = { onAction(Setting.ExportBackup) })
                PrRow("Restore a backup", lead = { LeadIcon("download") }, onClick = { onAction(Setting.ImportBackup) })
            }
            item {
                SectionHeader("About")
                // Tapping clears nothing yet; the dialog asks first.
                PrRow("Clear history", lead = { LeadIcon("delete") }, onClick = { confirm = true })
                PrRow("Feedback", lead = { LeadIcon("feedback") }, onClick = { onAction(Setting.Feedback) })
                // The version row counts taps towards the developer settings; the line below it
                // shows how many remain.
                PrRow(state.version, meta = state.notes, metaMaxLines = 4, lead = { LeadIcon("info") }, onClick = { onAction(Setting.About) })
                state.line?.let { Para(it.text) }
                PrRow("Homepage", meta = "homepage.example", lead = { LeadIcon("public") }, onClick = { onOpen("https://homepage.example") })
                if (state.developer) {
                    Row("developer_mode", "Developer", if (state.qaMode) "QA on" else null) { onAction(Setting.Developer) }
                }
            }
        }
    }
    // Only the Clear button clears; Cancel and dismissing just hide the dialog.
    if (confirm) PrDialog(
        "Clear history?",
        { confirm = false },
        "Clear",
        { onAction(Setting.ClearHistory); confirm = false },
        "Cancel",
        { confirm = false },
        danger = true,
    ) { Text("Visited pages will be removed.") }
}

/**
 * Row variant with a subtitle line and a trailing badge word, where Row shows a text value; the
 * default-browser row passes "On" or "Make default" as the badge.
 */
@Composable
fun Android(icon: String, label: String, detail: String, badge: String, onClick: () -> Unit) {
    PrRow(
        label,
        meta = detail,
        onClick = onClick,
        lead = { Symbol(icon, size = 20.dp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        end = { EndValue(badge) },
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
        lead = { Symbol(icon, size = 20.dp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        // The trailing slot is only filled when there is a value to show
        end = if (value == null) null else {
            { Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        },
        onClick = onClick,
    )
}

// ── Account ──────────────────────────────────────────────────────────
@Composable
fun AccountScreen(state: AccountState, onBack: () -> Unit, signOut: () -> Unit, onTotal: (() -> Unit)? = null) {
    // Account summary with the monthly total on top (a tap on it goes to onTotal), this phone, and
    // signing out below; signing out is left entirely to the callback, behind a confirmation.
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The header's one back button goes back to where the account was opened from.
        CompositionLocalProvider(LocalScreenBack provides onBack) { ScreenHeader("Account") }
        MonthTotal(state, state.spend, onTotal)
        PrRow("This phone", meta = state.phone, lead = { LeadIcon("phone_android") })
        PrRow("Sign out", lead = { LeadIcon("logout") }, onClick = { confirm = true })
    }
    if (confirm) PrDialog(
        "Sign out?",
        { confirm = false },
        "Sign out",
        { signOut(); confirm = false },
        "Cancel",
        { confirm = false },
        danger = true,
    ) { Text("This phone stops using your AlviTec account until you sign in again.") }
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
        meta = s.pace,
        lead = { Symbol("data_usage", size = 20.dp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        end = { Text("${(s.spent * 100).toInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant) },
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
                    color = if (selected) c.onSecondaryContainer else c.onSurfaceVariant,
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
fun AppsScreen(rows: List<AppRowState>?, onChoose: (String, AppChoice) -> Unit) {
    // Package of the app whose choice dialog is open, or null when no dialog is shown.
    var picker by remember { mutableStateOf<AppRowState?>(null) }
    val c = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Apps", subtitle = "Links that apps on this phone open")
        // The list opens with what a choice does, or, once loaded empty, that no app opens links.
        LazyColumn(Modifier.fillMaxSize()) {
            item { remember { PicturesLambda7(18) }.also { it.captured = rows }(this, currentComposer, 1) }
            // Each icon comes from CHOICE_ICONS.getValue, which throws for a choice missing from
            // the map, so every AppChoice that can appear here needs an entry.
            items(rows.orEmpty(), key = { it.pkg }) { row ->
                PrRow(
                    row.name,
                    meta = row.choice.name,
                    lead = {
                        val icon = row.icon
                        if (icon != null) Image(icon, null, Modifier.size(28.dp))
                        else Symbol(CHOICE_ICONS.getValue(row.choice), size = 20.dp, color = c.onSurfaceVariant)
                    },
                    onClick = { picker = row },
                )
            }
        }
    }
    // One dialog at a time, titled with the tapped app's name.
    picker?.let { row ->
        PrDialog(row.name, { picker = null }, "Done", { picker = null }, "Cancel", { picker = null }, danger = false) {
            // Options follow the map's insertion order: Open, Ask, Page.
            CHOICE_ICONS.forEach { (choice, icon) ->
                Row(icon, choice.name) {
                    // Report the pick first, then close the dialog; Done and Cancel close it
                    // without reporting anything.
                    onChoose(row.pkg, choice)
                    picker = null
                }
            }
        }
    }
}

// ── Usage ────────────────────────────────────────────────────────────
@Composable
fun UsageScreen(s: UsageState) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Usage")
        LazyColumn(Modifier.fillMaxSize()) {
            item { MonthTotal(s.total, "Total") }
            // One row per purpose: its calls and tokens below the title, the cost at the end.
            items(s.purposes.orEmpty()) { row ->
                PrRow(row.title, meta = row.meta, metaMaxLines = 2, lead = { LeadIcon(row.icon) }, end = { EndValue(row.cost) })
            }
        }
    }
}

// ── Developer ────────────────────────────────────────────────────────
@Composable
fun DeveloperScreen(qa: Boolean, onQa: (Boolean) -> Unit, openTools: (Intent) -> Unit, onReset: (Boolean) -> Unit) {
    // Null means no dialog. False asks to reset everything; true asks to reset everything except
    // saved passwords.
    var confirm by remember { mutableStateOf<Boolean?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Developer")
        LazyColumn(Modifier.fillMaxSize()) {
            QaRow(qa, onQa)
            item {
                // Android's own developer options, started by the caller from its context.
                PrRow(
                    "Android developer options",
                    lead = { LeadIcon("developer_mode") },
                    onClick = { openTools(Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) },
                )
            }
            item {
                SectionHeader("Reset")
                PrRow("Reset everything", meta = "Deletes all on this phone but the sign-in", lead = resetEverythingIcon, onClick = { confirm = false })
                PrRow("Reset everything but passwords", meta = "Keeps passwords and the sign-in", lead = resetButPasswordsIcon, onClick = { confirm = true })
            }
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
        ) { ResetNotice(reset) }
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

/** Lead of the "Reset everything" row: the kit's restart icon. */
val resetEverythingIcon: @Composable () -> Unit = RestartLeadIcon

/** Lead of the "Reset everything but passwords" row: the kit's lock-reset icon. */
val resetButPasswordsIcon: @Composable () -> Unit = LockResetLeadIcon
