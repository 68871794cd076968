/*
 * The settings rows that LiveSettings answers itself, named for what the tap does and standing
 * for the screens' Setting constants; every other row is handed on. PagePick and SettingsAction
 * are the screens LiveSettings opens through the navigator, and Strings holds the developer
 * countdown's wording; the password provider's label is the settings labels' word for it.
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.screens.Setting
import com.alvitec.core.navigation.Screen

/** The settings taps LiveSettings handles, by their [Setting] row. */
object SettingsChange {
    val ToggleSaver = Setting.Saver
    val ToggleCodesPanel = Setting.CodesPanel
    val ToggleDirectCommands = Setting.DirectCommands
    val MakeDefaultBrowser = Setting.DefaultBrowser
    val PickBrowsers = Setting.Apps
    val TurnOnSmsCodes = Setting.SmsCodes
    val OpenDeveloper = Setting.About
    // No row of the screens' list opens the passwords, so this branch waits for one.
    val EditPasswords: Setting? = null

    /** The row a tap came from. */
    fun parse(action: Setting): Setting = action
}

/** The screen that lists the apps that open links. */
object PagePick {
    val Browsers = Screen.Apps
}

/** What the settings hand on to the shell for the passwords: the passwords screen's key. */
object SettingsAction {
    const val Passwords = ""
}

/** Fixed wording of the settings screen. */
object Strings {
    /** The developer countdown: "3 taps from Developer settings". */
    const val DEVELOPER_TAPS = "%d %s from Developer settings"

    /** The word for each count of taps left, by that count. */
    val DEVELOPER_TAPS_TIMES = List(8) { if (it == 1) "tap" else "taps" }
}

/** The password provider's state as the settings labels word it: "On", "Passwords only", "Off". */
val com.alvitec.app.vault.provider.ProviderState.label: String
    get() = when (this) {
        com.alvitec.app.vault.provider.ProviderState.On -> "On"
        com.alvitec.app.vault.provider.ProviderState.Partial -> "Passwords only"
        com.alvitec.app.vault.provider.ProviderState.Off -> "Off"
    }
