/*
 * The rows of the settings list that act when tapped. The list hands one of these to its action
 * callback, and LiveSettingsAction picks what to do by the constant's ordinal, so the order below
 * is the order of its cases: Theme is 0, Developer is 17.
 */
package com.alvitec.app.ui.screens

/** One tappable settings row; the declaration order is the ordinal the settings action reads. */
enum class Setting {
    Theme,
    Account,
    Saver,
    // The search row opens its own menu, so its tap has no action of its own.
    Search,
    DefaultBrowser,
    Apps,
    PasswordProvider,
    CodesPanel,
    DirectCommands,
    SmsCodes,
    NotificationCodes,
    ExportBackup,
    ImportBackup,
    ExportPasswords,
    ClearHistory,
    Feedback,
    About,
    Developer,
}
