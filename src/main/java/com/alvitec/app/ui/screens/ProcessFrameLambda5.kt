/*
 * The tap handlers that SignInScreenLambda10's rows and field frame hand on, each over the one
 * state they share: the two reset rows ask their confirmation (kind 8 everything, kind 14
 * everything but passwords, as the Developer screen's dialog reads it: false and true), and the
 * field frame's clear button (kind 23) empties the field. The settings list's menus
 * (SettingsScreensKtExternalSyntheticLambda13) close the search menu (kind 11) and open and close
 * the language menu (kinds 12 and 13).
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.MutableState

/** One tap handler picked by [classId]; [state] must be set before the first tap. */
class ProcessFrameLambda5(private val classId: Int) : () -> Unit {
    /** The confirmation asked (kinds 8 and 14), a menu's shown flag (11 to 13) or the field's text (kind 23). */
    lateinit var state: MutableState<*>

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val shared = state as MutableState<Any?>
        when (classId) {
            8, 11, 13 -> shared.value = false
            12, 14 -> shared.value = true
            else -> shared.value = ""
        }
    }
}
