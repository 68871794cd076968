/*
 * Reads the one-time codes that other apps post as notifications, once the user has granted
 * notification access in settings ("Codes from notifications"). Each posted notification's title
 * and text go to Codes, which keeps the code they carry; AlviTec's own notices are skipped.
 */
package com.alvitec.app.vault.codes

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.alvitec.app.wiring
import com.alvitec.core.vault.CodeSource

/** The notification listener that feeds codes from other apps' notifications to the vault's codes. */
class NotificationCodes : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        // The long text, when the app gives one, holds the short text too.
        val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT)
        val body = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), text).joinToString("\n")
        if (body.isBlank()) return
        // The sender is the posting app's name, else its package.
        val sender = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        wiring.codes.message(body, CodeSource.Notification, sender)
    }
}
