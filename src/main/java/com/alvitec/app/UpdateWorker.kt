/*
 * Checks for a newer release and reflects the result in a system notification. doWork always
 * checks fresh and reports success whatever the outcome. checkAndNotify can also be called with
 * useCache, which skips the check when one was made under ten minutes ago. A newer release posts
 * or refreshes notification 1, while a current release cancels it and clears the pending-install
 * preference.
 */
package com.alvitec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.alvitec.core.system.UpdateCheck
import kotlin.time.Duration.Companion.minutes

/**
 * Background update check. Posts a system notification when a newer
 * release is available.
 */
class UpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val wiring = applicationContext.wiring
        checkAndNotify(wiring, useCache = false)
        return Result.success()
    }

    companion object {
        suspend fun checkAndNotify(wiring: Wiring, useCache: Boolean) {
            val check: UpdateCheck? = if (useCache) {
                // Honor a 10-minute cache; the worker always checks fresh.
                val now = wiring.updates.checked
                // For example, a check 4 minutes old yields null, so nothing is posted or
                // cancelled, while a missing timestamp or one at least 10 minutes old triggers a
                // new check.
                if (now == null || now.elapsedNow() >= 10.minutes) wiring.updates.check() else null
            } else {
                wiring.updates.check()
            }
            when (check) {
                is UpdateCheck.Newer -> {
                    val notice = wiring.updateNotice
                    val release = check.release
                    val manager = notice.manager
                    val notes = release.notes
                    val app = notice.app
                    // Without the runtime permission nothing is posted, and the newer release goes
                    // unannounced for this run.
                    if (app.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        manager.createNotificationChannel(
                            NotificationChannel("updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT)
                        )
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // replaces its extras.
                        val contentIntent = PendingIntent.getActivity(
                            app,
                            0,
                            Intent(app, MainActivity::class.java).setAction("com.alvitec.action.UPDATE"),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        val notification = Notification.Builder(app, "updates")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle("AlviTec " + release.versionName)
                            .setContentText(notes ?: "Tap to install")
                            .setStyle(notes?.let { Notification.BigTextStyle().bigText(it) })
                            .setContentIntent(contentIntent)
                            .setOnlyAlertOnce(true)
                            .build()
                        // The fixed id 1 lets a later release replace this notification and lets
                        // the Current branch cancel it.
                        manager.notify(1, notification)
                    }
                }
                is UpdateCheck.Current -> {
                    wiring.updateNotice.manager.cancel(1)
                    // Drop the pending-install flag.
                    (wiring.installer.body as android.content.SharedPreferences).edit().remove("waiting_for_install_permission").apply()
                }
                // Unknown results and cache hits leave the notification and prefs untouched.
                is UpdateCheck.Unknown, null -> Unit
            }
        }
    }
}
