/*
 * Holds fixed composable slot contents and one event sink as top-level values, so callers can pass
 * the same lambda instance instead of building a new one on each composition. Most wrap LeadIcon
 * or Symbol with a fixed icon name. Colors and text styles come from MaterialTheme when each
 * lambda is composed, so they follow the active theme.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Symbol

/**
 * Symbol sizes in these values are fixed at 18.dp; this one takes the theme's error color, read at
 * composition time.
 */
internal val BadSymbol: @Composable () -> Unit = {
    Symbol("gpp_bad", color = MaterialTheme.colorScheme.error, size = 18.dp)
}

// Accepts a (label, role) event and ignores it.
internal val NoOpEventRecorder: (String, String) -> Unit = { _, _ -> }

internal val DownloadLeadIcon: @Composable () -> Unit = {
    LeadIcon("download")
}

/**
 * The color comes from onSurfaceVariant and the style from bodyMedium in the theme, so the text
 * restyles with it. The wording is a literal string.
 */
internal val RemovedFromPhoneText: @Composable () -> Unit = {
    Text(
        "It's removed from the phone.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * RuneMark is drawn at a fixed 32.dp.
 */
internal val LargeRuneMark: @Composable () -> Unit = {
    RuneMark(size = 32.dp)
}

internal val CheckSymbol: @Composable () -> Unit = {
    Symbol("check", size = 18.dp)
}

internal val CloseSymbol: @Composable () -> Unit = {
    Symbol("close", color = MaterialTheme.colorScheme.onSurfaceVariant, size = 18.dp)
}

internal val FieldNameLabel: @Composable () -> Unit = {
    Text("Field name")
}

internal val ValueLabel: @Composable () -> Unit = {
    Text("Value")
}

/**
 * This is the only LeadIcon here given a color, the theme's primary; the others rely on LeadIcon's
 * default.
 */
internal val FingerprintLeadIcon: @Composable () -> Unit = {
    LeadIcon("fingerprint", MaterialTheme.colorScheme.primary)
}

internal val CalendarLeadIcon: @Composable () -> Unit = {
    LeadIcon("calendar_today")
}

internal val PinLeadIcon: @Composable () -> Unit = {
    LeadIcon("pin")
}

internal val AccountLeadIcon: @Composable () -> Unit = {
    LeadIcon("account_circle")
}

internal val RestartLeadIcon: @Composable () -> Unit = {
    LeadIcon("restart_alt")
}

internal val LockResetLeadIcon: @Composable () -> Unit = {
    LeadIcon("lock_reset")
}

internal val AnimationLeadIcon: @Composable () -> Unit = {
    LeadIcon("animation")
}

internal val PhoneLeadIcon: @Composable () -> Unit = {
    LeadIcon("phone_android")
}

internal val LogoutLeadIcon: @Composable () -> Unit = {
    LeadIcon("logout")
}

internal val DataUsageLeadIcon: @Composable () -> Unit = {
    LeadIcon("data_usage")
}

internal val UploadLeadIcon: @Composable () -> Unit = {
    LeadIcon("upload")
}

internal val SavingsLeadIcon: @Composable () -> Unit = {
    LeadIcon("savings")
}

internal val AppsLeadIcon: @Composable () -> Unit = {
    LeadIcon("apps")
}

internal val AutorenewLeadIcon: @Composable () -> Unit = {
    LeadIcon("autorenew")
}

internal val MicLeadIcon: @Composable () -> Unit = {
    LeadIcon("mic")
}

/**
 * Renders the same as PinLeadIcon but is a separate value, so each can change on its own.
 */
internal val PinOptionLeadIcon: @Composable () -> Unit = {
    LeadIcon("pin")
}

/**
 * Has the same content as DownloadLeadIcon, kept as its own value.
 */
internal val DownloadOptionLeadIcon: @Composable () -> Unit = {
    LeadIcon("download")
}

internal val KeyLeadIcon: @Composable () -> Unit = {
    LeadIcon("key")
}

internal val HistoryLeadIcon: @Composable () -> Unit = {
    LeadIcon("history")
}

internal val InfoLeadIcon: @Composable () -> Unit = {
    LeadIcon("info")
}
