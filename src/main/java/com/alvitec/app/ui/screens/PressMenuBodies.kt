/*
 * The bodies of the fixed composable lambdas that PressMenuKt holds, by the index the first
 * commit gave each one: list items (screen and section headers, spacers, empty rows, the codes
 * drain), button labels and lead icons. The release build kept them in two shared bags of the
 * kit; here each index names its source body, so that rowsBody(15) is the error-coloured
 * "Continue anyway" label of the page warning and surfacesBody(3) the download lead icon.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Symbol
import com.alvitec.app.ui.kit.AccountLeadIcon
import com.alvitec.app.ui.kit.AnimationLeadIcon
import com.alvitec.app.ui.kit.AppsLeadIcon
import com.alvitec.app.ui.kit.AutorenewLeadIcon
import com.alvitec.app.ui.kit.BadSymbol
import com.alvitec.app.ui.kit.CalendarLeadIcon
import com.alvitec.app.ui.kit.CheckSymbol
import com.alvitec.app.ui.kit.CloseSymbol
import com.alvitec.app.ui.kit.DataUsageLeadIcon
import com.alvitec.app.ui.kit.DownloadLeadIcon
import com.alvitec.app.ui.kit.DownloadOptionLeadIcon
import com.alvitec.app.ui.kit.FieldNameLabel
import com.alvitec.app.ui.kit.FingerprintLeadIcon
import com.alvitec.app.ui.kit.GroupGap
import com.alvitec.app.ui.kit.HistoryLeadIcon
import com.alvitec.app.ui.kit.InfoLeadIcon
import com.alvitec.app.ui.kit.KeyLeadIcon
import com.alvitec.app.ui.kit.LargeRuneMark
import com.alvitec.app.ui.kit.LockResetLeadIcon
import com.alvitec.app.ui.kit.LogoutLeadIcon
import com.alvitec.app.ui.kit.MicLeadIcon
import com.alvitec.app.ui.kit.NoOpEventRecorder
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PhoneLeadIcon
import com.alvitec.app.ui.kit.PinLeadIcon
import com.alvitec.app.ui.kit.PinOptionLeadIcon
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.RemovedFromPhoneText
import com.alvitec.app.ui.kit.RestartLeadIcon
import com.alvitec.app.ui.kit.SavingsLeadIcon
import com.alvitec.app.ui.kit.ScreenHeader
import com.alvitec.app.ui.kit.SectionHeader
import com.alvitec.app.ui.kit.UploadLeadIcon
import com.alvitec.app.ui.kit.ValueLabel

// A list item that draws only [body].
private fun item(body: @Composable () -> Unit): @Composable LazyItemScope.() -> Unit = { body() }

// A button label in a row.
private fun label(body: @Composable () -> Unit): @Composable RowScope.() -> Unit = { body() }

/** The list items and labels by their index (7 to 29). */
internal fun rowsBody(index: Int): Any = when (index) {
    7 -> item { ScreenHeader("Downloads") }
    8 -> item { PrRow("Files you download show here", lead = DownloadLeadIcon, titleColor = MaterialTheme.colorScheme.onSurfaceVariant) }
    9 -> item { Spacer(Modifier.height(16.dp)) }
    10 -> item { Spacer(Modifier.size(16.dp)) }
    11 -> item {
        Para(
            "A merge whose passwords or 2-step codes differ waits until you open it and choose what stays. Uncheck it to keep its items apart.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    12 -> label { Text("No change", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    13 -> item { GroupGap() }
    14 -> label { Text("Retry") }
    15 -> label { Text("Continue anyway", color = MaterialTheme.colorScheme.error) }
    16 -> label { Text("Save") }
    17 -> label {
        Symbol("add", color = MaterialTheme.colorScheme.primary, size = 18.dp)
        Text("Add field", Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelLarge)
    }
    18 -> label { Text("Import from Bitwarden") }
    19 -> label { Text("Restore", style = MaterialTheme.typography.labelLarge) }
    20 -> codesDrainContent
    21 -> item { SectionHeader("Sites and apps") }
    22 -> item { ScreenHeader("Settings") }
    23 -> item { SectionHeader("Reset") }
    24 -> item { ScreenHeader("Account") }
    25 -> item { ScreenHeader("This month") }
    26 -> item { SectionHeader("By purpose") }
    27 -> item { SectionHeader("Always") }
    28 -> item { PrRow("Nothing yet", meta = "On a page, say \u201calways translate this language\u201d", lead = AutorenewLeadIcon) }
    else -> item { SectionHeader("Passwords") }
}

/** The kit's fixed symbols, labels and lead icons by their index (1 to 29). */
internal fun surfacesBody(index: Int): Any = listOf(
    BadSymbol, NoOpEventRecorder, DownloadLeadIcon, RemovedFromPhoneText, LargeRuneMark, CheckSymbol, CloseSymbol,
    FieldNameLabel, ValueLabel, FingerprintLeadIcon, CalendarLeadIcon, PinLeadIcon, AccountLeadIcon, RestartLeadIcon,
    LockResetLeadIcon, AnimationLeadIcon, PhoneLeadIcon, LogoutLeadIcon, DataUsageLeadIcon, UploadLeadIcon, SavingsLeadIcon,
    AppsLeadIcon, AutorenewLeadIcon, MicLeadIcon, PinOptionLeadIcon, DownloadOptionLeadIcon, KeyLeadIcon, HistoryLeadIcon,
    InfoLeadIcon,
)[index - 1]
