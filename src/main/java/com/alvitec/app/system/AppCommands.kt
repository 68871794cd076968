/*
 * Turns the device and app actions the model may request into Command entries, each with a name, a
 * description, a handler and a number. Most handlers push a one-shot event into a shared flow,
 * which the UI reads through events. The settings and passwords handlers instead look up their
 * query in the Index and pass the result to the opened or item callbacks. The low_token handler
 * changes Modes and then reports the change the same way.
 */
package com.alvitec.app.system

import com.alvitec.core.modes.Modes
import com.alvitec.core.request.Command
import com.alvitec.core.request.Index
import com.alvitec.core.system.SettingId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Device and app commands the model can request: back, history, downloads, settings, passwords,
 * backup export and import, and saver mode.
 */
class AppCommands(private val index: Index, private val modes: Modes, private val opened: (SettingId) -> Unit, private val item: (String) -> Unit) {

    /**
     * There is no replay, so an event emitted while nothing collects is lost. tryEmit never
     * suspends: once eight events wait on a slow collector, it returns false and the event is
     * dropped.
     */
    internal val sent = MutableSharedFlow<Any>(extraBufferCapacity = 8)

    /** One-shot UI events (go back, open a place, show a message, start a backup export or import). */
    val events: SharedFlow<Any> = sent

    /** Asks the UI to export (or import) a AlviTec backup file. */
    fun backup(export: Boolean) { sent.tryEmit(UiEvent.Backup(export)) }

    val commands: List<Command> = listOf(
        Command("back", "Go back, as the phone's Back gesture does: on a page through its own history first, from a Research, a custom page or a Search to where the user came from", {
            sent.tryEmit(UiEvent.Back)
        }, 4),
        Command("history", "Show the pages the user visited", { sent.tryEmit(UiEvent.Open(UiEvent.Place.History)) }, 4),
        Command("downloads", "Show downloaded files", { sent.tryEmit(UiEvent.Open(UiEvent.Place.Downloads)) }, 4),
        Command("settings", "Open settings; query: the setting, such as theme, search engine or account, or null for all", { call ->
            val hit = call.query?.let { index.search(it, now = System.currentTimeMillis()).firstOrNull { m -> m.source == "setting" } }
            // Only the first search match whose source is "setting" is opened. A null query, or no
            // such match, opens the whole Settings screen.
            if (hit != null) index.open(hit) else opened(SettingId.Settings)
        }, 4),
        Command("passwords", "Open Passwords; query: a login's site or name to show its entry (username shown, password hidden), or null for the list", { call ->
            val hit = call.query?.let { index.search(it, now = System.currentTimeMillis()).firstOrNull { m -> m.source == "vault" && m.ref != "passwords" } }
            // Matches whose ref is "passwords" are skipped, so only a single login counts. With
            // none found, "passwords" shows the list.
            item(hit?.ref ?: "passwords")
        }, 4),
        Command("export_backup", "Export the AlviTec backup file (Research, pages, memories, custom pages), for a new phone", {
            backup(true)
        }, 12),
        Command("import_backup", "Import a AlviTec backup file on this phone", {
            backup(false)
        }, 12),
        Command("low_token", "Switch Saver mode (low-token mode) on or off for a day; query: on or off", { call ->
            val off = call.query?.lowercase() in setOf("off", "false", "no")
            // Only "off", "false" or "no", in any case, switch Saver mode off. For example, "OFF"
            // lowercases to "off", so off is true. A null or any other query switches it on.
            modes.setLowToken(!off)
            say(if (off) "Saver mode off" else "Saver mode on for a day")
        }, 12),
    )

    fun say(text: String) { sent.tryEmit(UiEvent.Say(text, "info")) }

    private companion object {
        val PLACES = setOf("history", "downloads", "home", "settings", "passwords")
    }
}
