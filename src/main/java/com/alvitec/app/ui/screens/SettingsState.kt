package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.vault.provider.ProviderState

/** The data the settings list draws. */
internal data class SettingsState(
    val theme: String,
    val spend: String,
    val onTrack: Boolean,
    val saver: Boolean,
    val saverHeld: String?,
    val search: String,
    val searchChoices: List<String>,
    /** The language to translate to, or null. */
    val translateTo: LanguageUi?,
    val languages: List<LanguageUi>,
    val defaultBrowser: Boolean,
    /** The browser to ask first, or null. */
    val browser: String?,
    /** The standing "always" wishes, one row each, keyed by the wish's id. */
    val always: List<RowUi>,
    val passwordProvider: ProviderState,
    val browsers: List<Pair<String, String>>,
    val smsCodes: Boolean?,
    val smsBlocked: Boolean,
    val notificationCodes: Boolean?,
    val codesPanel: Boolean,
    val directCommands: Boolean,
    val version: String = "0.1.38",
    val notes: String?,
    /** The line row's account data, or null. */
    val line: LineState?,
    val developer: Boolean,
    val qaMode: Boolean,
)
