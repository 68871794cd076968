/*
 * Shows the live settings screen: it reads the app's settings, spending, low-token mode,
 * system-integration status, standing wishes and developer flags as lifecycle-aware state, then
 * folds them into one SettingsState for SettingsScreen. Row actions come back as strings that
 * SettingsChange.parse maps to local handling, such as toggles, default-browser and SMS permission
 * requests, or developer unlock taps. Anything it does not handle goes to the caller's onAction.
 * Two activity-result launchers call wiring.settingsIndex.refresh() after the system dialogs
 * return, so systemSettings updates and the SMS check runs again.
 */
package com.alvitec.app.ui

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.qa.VersionTaps
import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.Whens
import com.alvitec.app.ui.screens.SettingsScreen
import com.alvitec.app.ui.screens.SettingsState
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.modes.Mode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

@Composable
fun LiveSettings(wiring: Wiring, onDone: () -> Unit, onAction: (String) -> Unit) {
    val spend = wiring.spend
    val settings = wiring.settings
    val theme by settings.theme.collectAsStateWithLifecycle()
    val me by spend.me.collectAsStateWithLifecycle()
    val fill by spend.fill.collectAsStateWithLifecycle()
    val lowToken by wiring.modes.lowToken.collectAsStateWithLifecycle()
    val mode by wiring.mode.collectAsStateWithLifecycle()
    val search by settings.searchProvider.collectAsStateWithLifecycle()
    val translateTo by settings.translateTo.collectAsStateWithLifecycle()
    val systemSettings by wiring.settingsIndex.tags.collectAsStateWithLifecycle()
    val wishes by wiring.wishes.list.collectAsStateWithLifecycle()
    val developer = wiring.developer
    val shown by developer.shown.collectAsStateWithLifecycle()
    val qa by developer.qa.collectAsStateWithLifecycle()
    val taps = remember { VersionTaps() }
    var tapsLeft by remember { mutableStateOf<String?>(null) }
    // Keyed on the message itself, so each new tap message restarts the two-second timer, and the
    // line clears only once tapping stops; setting it to null ends the effect without waiting.
    LaunchedEffect(tapsLeft) {
        if (tapsLeft != null) {
            delay(2_000)
            tapsLeft = null
        }
    }
    val codesPanel by settings.codesPanel.collectAsStateWithLifecycle()
    val directCommands by settings.directCommands.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val roles = context.getSystemService(RoleManager::class.java)
    // Whether SMS access was ever asked is kept in SharedPreferences, so it survives the
    // composable leaving the screen and the app restarting.
    val prefs = remember { context.getSharedPreferences("permissions", Context.MODE_PRIVATE) }
    var smsAsked by remember { mutableStateOf(prefs.getBoolean("sms-asked", false)) }
    // Bumped after each permission answer so the SMS check below runs again.
    var grantsChanged by remember { mutableIntStateOf(0) }
    val roleLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The role dialog's result is ignored; refreshing the index is enough for
            // systemSettings to show whether the app became the default browser.
            wiring.settingsIndex.refresh()
        }
    val smsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The answer itself is not read, because the refreshed index reports whether SMS codes
            // now work.
            prefs.edit().putBoolean("sms-asked", true).apply()
            smsAsked = true
            grantsChanged++
            wiring.settingsIndex.refresh()
        }
    // True once SMS access was asked for and Android no longer shows the prompt.
    fun smsBlocked(): Boolean {
        // A request is only called blocked after one was made and SMS codes are still off, because
        // before the first request Android also gives no rationale.
        if (!smsAsked || systemSettings.smsCodes) return false
        // LocalContext may be a ContextWrapper around the Activity, so the baseContext chain is
        // walked until an Activity turns up. If none is found, the code reports not blocked and
        // the normal request path is used.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity ?: return false
        return !activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)
    }
    // Recomputed when the asked flag, the grant counter or the system status changes;
    // grantsChanged covers an answer that leaves smsAsked and systemSettings unchanged.
    val blocked = remember(smsAsked, grantsChanged, systemSettings) { smsBlocked() }
    val translations = remember(translateTo) { translateChoices(translateTo) }

    SettingsScreen(
        state =
            SettingsState(
                theme = "${themeChoice(theme).label} · ${brightness(theme).name}",
                spend = spendLabel(me).orEmpty(),
                onTrack = fill?.behind != true,
                saver = mode == Mode.LowToken || lowToken?.on == true,
                saverHeld =
                    lowToken?.takeIf { it.on }?.let {
                        // The hold's end is shown in the device time zone. Any end on a date other
                        // than today is labelled "tomorrow", so an end at 01:30 after midnight
                        // reads "… tomorrow".
                        val at = Instant.ofEpochMilli(it.until.toEpochMilliseconds()).atZone(ZoneId.systemDefault())
                        "Until ${at.format(if (Whens.twelveHour) Whens.h12 else Whens.h24)} " +
                            if (at.toLocalDate() == LocalDate.now()) "today" else "tomorrow"
                    },
                search = search.title,
                searchChoices = SearchProvider.entries.map { it.title },
                translateTo = translations.find { it.chosen },
                languages = translations,
                defaultBrowser = systemSettings.defaultBrowser,
                // Label of the app that opens web links, unless Android would ask which one to use.
                browser =
                    remember(systemSettings) {
                        val activity =
                            context.packageManager.resolveActivity(
                                android.content
                                    .Intent(android.content.Intent.ACTION_VIEW, "https://example.com".toUri()),
                                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY,
                            )
                        // If the chooser owned by the "android" package resolves, no single app
                        // handles web links, so no browser name is shown.
                        if (activity == null || activity.activityInfo.packageName == "android") {
                            null
                        } else {
                            activity.loadLabel(context.packageManager).toString()
                        }
                    },
                always =
                    wishes.map {
                        RowUi(
                            key = it.id.toString(),
                            lead = LeadUi.Icon(it.does.icon),
                            title = it.title.removePrefix("Always ").replaceFirstChar { c -> c.uppercase() },
                            meta = "You asked " + it.at.let { at -> Whens.label(at).let { w -> if (':' in w) "today, $w" else w } },
                        )
                    },
                passwordProvider = systemSettings.passwordProvider,
                browsers = systemSettings.browsers,
                smsCodes = systemSettings.smsCodes,
                smsBlocked = blocked,
                notificationCodes = systemSettings.notificationCodes,
                codesPanel = codesPanel,
                directCommands = directCommands,
                notes = "Drag the row up: new page sheet with Translate, a safety shield and More. Taller AlviTec sheet. Say “go back” or “reload” to act at once.",
                line = tapsLeft?.let { LineState(it, tone = if (it.contains("Developer")) "developer_mode" else "info") },
                developer = shown,
                qaMode = qa,
            ),
        onAction = { action ->
            when (SettingsChange.parse(action)) {
                // A missing low-token state counts as off, so the toggle turns it on.
                SettingsChange.ToggleSaver -> wiring.engine.setLowToken(lowToken?.on != true)
                SettingsChange.ToggleCodesPanel -> wiring.settings.setCodesPanel(!codesPanel)
                SettingsChange.ToggleDirectCommands -> wiring.settings.setDirectCommands(!directCommands)
                // The role request is launched only if some activity can handle it; otherwise the
                // sheet closes and the browser list opens.
                SettingsChange.MakeDefaultBrowser -> {
                    val role = roles.createRequestRoleIntent(RoleManager.ROLE_BROWSER)
                    if (context
                            .packageManager
                            .resolveActivity(role, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) != null
                    ) {
                        roleLauncher.launch(role)
                    } else {
                        onDone()
                        onAction(PagePick.Browsers)
                    }
                }
                SettingsChange.PickBrowsers -> onAction(PagePick.Browsers)
                // Only the SMS permissions not yet granted are requested, and when both are held
                // the setting is turned on directly without any dialog.
                SettingsChange.TurnOnSmsCodes -> {
                    val needed =
                        listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                            .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                    if (needed.isEmpty()) {
                        wiring.settings.setSmsCodes(true)
                    } else if (blocked) {
                        // Android no longer asks, so only the app's system settings can grant it.
                        context.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                "package:${context.packageName}".toUri(),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } else {
                        smsLauncher.launch(needed.toTypedArray())
                    }
                }
                // Each tap is counted by VersionTaps; when tap() returns true the developer
                // options are revealed.
                SettingsChange.OpenDeveloper -> {
                    if (taps.tap()) wiring.developer.show()
                    // The remaining count picks both the number and its wording from
                    // Strings.DEVELOPER_TAPS_TIMES. The countdown line is shown only while the
                    // developer options are hidden, and setting it restarts the clear timer above.
                    tapsLeft = taps.remaining.takeIf { !shown }?.let { Strings.DEVELOPER_TAPS.format(it, Strings.DEVELOPER_TAPS_TIMES[it]) }
                }
                SettingsChange.EditPasswords -> {
                    // The settings sheet is closed first and the passwords request is passed on
                    // afterwards, the same order the browser fallback uses.
                    onDone()
                    onAction(SettingsAction.Passwords)
                }
                else -> onAction(action)
            }
        },
        { choice -> wiring.chooseSearch(choice) },
        wiring.settings::setTranslateTo,
        { key -> wiring.forgetWish(key) },
        { url -> context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
    )
}
