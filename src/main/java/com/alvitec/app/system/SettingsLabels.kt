/*
 * Turns the theme, account, low-token choice, search slice and nested settings slices into display
 * strings keyed by SettingId, and returns them beside the first developer flag. The pair and
 * triple arguments have the shapes that settingsLabels builds from the wiring's flows.
 */
package com.alvitec.app.system

import com.alvitec.app.Wiring
import com.alvitec.app.ui.themeChoice
import com.alvitec.app.ui.spendLabel
import com.alvitec.app.ui.label
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.modes.Me
import com.alvitec.core.system.LowTokenChoice
import com.alvitec.core.system.SettingId
import com.alvitec.core.system.Theme
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

// Builds the display labels from the data slices.
private fun SettingsLabels(
    theme: Theme,
    me: Me?,
    choice: LowTokenChoice?,
    searchParts: Pair<SearchProvider, String>,
    siteParts: Pair<Triple<SystemSettings, Boolean, Boolean>, Pair<Boolean, Boolean>>,
): Pair<Map<SettingId, String>, Boolean> {
    val (search, translateTo) = searchParts
    val (settingsParts, aiParts) = siteParts
    val (settings, cloud, installed) = settingsParts
    // Only debug feeds a label; notice is passed back to the caller unchanged.
    val (notice, debug) = aiParts
    // Boolean settings render as "On" or "Off". The translate label is the language's name in that
    // language, with its first letter capitalised: for example, the tag "de" gives "Deutsch". An
    // account with no spend label shows an empty string.
    val labels = mapOf(
        SettingId.Theme to themeChoice(theme).label,
        SettingId.Account to (spendLabel(me) ?: ""),
        SettingId.LowToken to if (choice?.on == true) "On" else "Off",
        SettingId.Search to search.title,
        SettingId.TranslateTo to Locale.forLanguageTag(translateTo)
            .let { it.getDisplayLanguage(it).replaceFirstChar { c -> c.uppercase() } },
        SettingId.PrivateSession to if (cloud) "On" else "Off",
        SettingId.DefaultBrowser to if (settings.defaultBrowser) "AlviTec" else "Not set",
        SettingId.PasswordProvider to settings.passwordProvider.label,
        SettingId.CodesPanel to if (installed) "On" else "Off",
        SettingId.SmsCodes to if (settings.smsCodes) "On" else "Off",
        SettingId.NotificationCodes to if (settings.notificationCodes) "On" else "Off",
        SettingId.About to "AlviTec 0.1.38",
        SettingId.Developer to if (debug) "QA mode on" else "QA mode off",
    )
    return labels to notice
}

/**
 * The settings' labels beside whether the Developer page shows, again on every change of what they
 * are made from: the theme, the account's month, the saver choice, the search engine and
 * translation language, the phone's settings, the private session and code panel, and the
 * developer flags.
 */
fun settingsLabels(wiring: Wiring): Flow<Pair<Map<SettingId, String>, Boolean>> {
    val settings = wiring.settings
    val search = combine(settings.searchProvider, settings.translateTo, ::Pair)
    val phone = combine(wiring.settingsIndex.settings, wiring.browser.privateSession, settings.codesPanel, ::Triple)
    val developer = combine(wiring.developer.shown, wiring.developer.qa, ::Pair)
    return combine(settings.theme, wiring.spend.me, wiring.modes.choice, search, combine(phone, developer, ::Pair), ::SettingsLabels)
}

/** A palette's label: its name, such as "Moss". */
private val com.alvitec.app.ui.ThemeChoice.label: String get() = name

/** The password provider's label: on, on for passwords only (passkeys off), or off. */
private val com.alvitec.app.vault.provider.ProviderState.label: String
    get() = when (this) {
        com.alvitec.app.vault.provider.ProviderState.On -> "On"
        com.alvitec.app.vault.provider.ProviderState.Partial -> "Passwords only"
        com.alvitec.app.vault.provider.ProviderState.Off -> "Off"
    }
