/*
 * The update notice's two handles: the app context its notification and tap intent are built from,
 * and the notification manager that posts and cancels notification 1. UpdateWorker reads both.
 */
package com.alvitec.app

import android.app.NotificationManager
import android.content.Context

/** Where the "update available" notification is posted from. */
class UpdateNotice(val app: Context) {
    val manager: NotificationManager = app.getSystemService(NotificationManager::class.java)!!
}
