/*
 * Watches the phone's SMS inbox, once the user has allowed reading it, and hands each text that
 * arrives to Codes, which keeps the one-time code it carries. The activity calls start on every
 * resume; the watch is set up once, when the permission is there. Texts that were already in the
 * inbox before the watch began are not read.
 */
package com.alvitec.app.vault.codes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import com.alvitec.core.vault.CodeSource
import com.alvitec.core.vault.Codes

/** Feeds new texts from the SMS inbox to [codes]. */
class SmsInbox(private val context: Context, private val codes: Codes) {

    /** The inbox watch, once it is set up. */
    private var observer: ContentObserver? = null

    /** The newest message time already read, in epoch milliseconds. */
    private var seen = 0L

    /** Starts watching the inbox, when reading texts is allowed and the watch isn't on yet. */
    fun start() {
        if (observer != null) return
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return
        seen = System.currentTimeMillis()
        val watch = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = read()
        }
        context.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, watch)
        observer = watch
    }

    /** Hands every inbox text newer than the last one read to [codes], oldest first. */
    fun read() {
        // A permission taken back while watching makes the query throw; nothing is read then.
        runCatching {
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
                "${Telephony.Sms.DATE} > ?",
                arrayOf(seen.toString()),
                "${Telephony.Sms.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    seen = maxOf(seen, c.getLong(2))
                    val body = c.getString(1) ?: continue
                    codes.message(body, CodeSource.Sms, c.getString(0) ?: "SMS")
                }
            }
        }
    }
}
