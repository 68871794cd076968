/*
 * Handles each value a flow emits in one of several ways, chosen by the constructor's kind, and
 * uses the four untyped fields as that way's inputs. The creator must fill the fields with the
 * types the chosen branch casts them to before the first emit, or the cast throws
 * ClassCastException. Kind 0 offers a one-time notification permission request behind a snackbar.
 * The library collectors R8 merged in (interaction counters and style flags, a text input
 * session, collectLatest's transform) stand in ShellCollectorLibrary.kt.
 */
package com.alvitec.app.ui

import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * The fields are public JvmFields so the creator can set them directly; what each one holds
 * depends on kind, so their names fit only branch 0.
 */
internal class ShellCollector(private val kind: Int) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    @JvmField var context: Any? = null
    @JvmField var notifyLauncher: Any? = null
    @JvmField var permissions: Any? = null
    @JvmField var snackbar: Any? = null
    override suspend fun emit(value: Any?) {
        when (kind) {
            // Offer the notification permission once, through a snackbar action
            0 -> {
                val alert = value as String
                val contextCtx = context as android.content.Context
                val notifyLauncher = notifyLauncher as ManagedActivityResultLauncher<String, *>
                val permissions = permissions as android.content.SharedPreferences
                val snackbar = snackbar as SnackbarHostState
        // Returning here while permission is already granted keeps the asked flag unset.
        if (contextCtx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        if (permissions.getBoolean("asked", false)) return
        // The flag is saved before the snackbar appears, so the offer is never repeated, even if
        // the snackbar is dismissed or the coroutine is cancelled while it waits.
        permissions.edit().putBoolean("asked", true).apply()
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped; only
        // ActionPerformed launches the system permission request.
        if (snackbar.showSnackbar(alert, actionLabel = "Allow", duration = SnackbarDuration.Short) ==
            androidx.compose.material3.SnackbarResult.ActionPerformed) {
            notifyLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    
            }
        }
    }
}
