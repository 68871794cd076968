/*
 * Every setting and settings place the search index lists: its title, its icon's Material symbol
 * name and the words it is found by. A place opens a screen or does its act at once, so it shows
 * without the "Settings" meta line.
 */
package com.alvitec.core.system

/** One entry of the settings, as the index and the settings screen name it. */
enum class SettingId(val title: String, val icon: String, val words: String, val place: Boolean = false) {
    Settings("Settings", "settings", "settings preferences options", true),
    Account("Account", "account_circle", "account sign out usage plan invite"),
    Search("Search engine", "search", "search engine google duckduckgo bing"),
    TranslateTo("Translate to", "translate", "translate language"),
    Theme("Theme", "dark_mode", "theme dark light brightness"),
    LowToken("Saver mode", "savings", "saver low token mode"),
    PrivateSession("Private session", "visibility_off", "private incognito session", true),
    DefaultBrowser("Default browser", "public", "default browser"),
    PasswordProvider("Password provider", "key", "password provider autofill passkeys"),
    CodesPanel("Code panel", "pin", "codes two step verification panel"),
    SmsCodes("Codes from messages", "sms", "sms text message codes"),
    NotificationCodes("Codes from notifications", "notifications", "notification codes"),
    History("History", "history", "history visited pages", true),
    Downloads("Downloads", "download", "downloads files", true),
    BackupExport("Export backup", "upload", "backup export new phone", true),
    BackupImport("Import backup", "restore", "backup import restore", true),
    Developer("Developer", "code", "developer qa timeline"),
    About("About", "info", "about version"),
}
