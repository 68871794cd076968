/*
 * The bodies of the fixed composable lambdas that PressMenuKt holds beside the kit's
 * RowsComposableLambda, by index: lead icons, symbols and labels. Each index names its source
 * body, so that surfacesBody(3) is the download lead icon.
 */
package com.alvitec.app.ui.screens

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
import com.alvitec.app.ui.kit.HistoryLeadIcon
import com.alvitec.app.ui.kit.InfoLeadIcon
import com.alvitec.app.ui.kit.KeyLeadIcon
import com.alvitec.app.ui.kit.LargeRuneMark
import com.alvitec.app.ui.kit.LockResetLeadIcon
import com.alvitec.app.ui.kit.LogoutLeadIcon
import com.alvitec.app.ui.kit.MicLeadIcon
import com.alvitec.app.ui.kit.NoOpEventRecorder
import com.alvitec.app.ui.kit.PhoneLeadIcon
import com.alvitec.app.ui.kit.PinLeadIcon
import com.alvitec.app.ui.kit.PinOptionLeadIcon
import com.alvitec.app.ui.kit.RemovedFromPhoneText
import com.alvitec.app.ui.kit.RestartLeadIcon
import com.alvitec.app.ui.kit.SavingsLeadIcon
import com.alvitec.app.ui.kit.UploadLeadIcon
import com.alvitec.app.ui.kit.ValueLabel

/** The kit's fixed symbols, labels and lead icons by their index (1 to 29). */
internal fun surfacesBody(index: Int): Any = listOf(
    BadSymbol, NoOpEventRecorder, DownloadLeadIcon, RemovedFromPhoneText, LargeRuneMark, CheckSymbol, CloseSymbol,
    FieldNameLabel, ValueLabel, FingerprintLeadIcon, CalendarLeadIcon, PinLeadIcon, AccountLeadIcon, RestartLeadIcon,
    LockResetLeadIcon, AnimationLeadIcon, PhoneLeadIcon, LogoutLeadIcon, DataUsageLeadIcon, UploadLeadIcon, SavingsLeadIcon,
    AppsLeadIcon, AutorenewLeadIcon, MicLeadIcon, PinOptionLeadIcon, DownloadOptionLeadIcon, KeyLeadIcon, HistoryLeadIcon,
    InfoLeadIcon,
)[index - 1]
