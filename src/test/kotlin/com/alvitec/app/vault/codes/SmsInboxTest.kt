/*
 * Checks that SmsInbox turns newly arrived texts into codes only after READ_SMS is granted, using
 * a content provider under the "sms" authority that holds its rows in memory. Each arrival appends
 * a row of sender, body and time, notifies the Telephony inbox URI, and drains the main looper so
 * any observer runs before the assertions. SmsInbox is started once without the permission and
 * twice with it, so the test also shows that a second start does not read a text twice.
 */
package com.alvitec.app.vault.codes

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.alvitec.core.vault.CodeSource
import com.alvitec.core.vault.Codes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsInboxTest {
    /** An inbox held in memory that answers the "date > ?" question SmsInbox asks. */
    class Inbox : ContentProvider() {
        /**
         * Each row is sender, body and arrival time in milliseconds, and the query filter reads
         * the time at index 2 as a Long.
         */
        val rows = mutableListOf<Array<Any>>()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?): Cursor =
            MatrixCursor(p).apply { rows.filter { it[2] as Long > args!![0].toLong() }.forEach(::addRow) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val inbox = Robolectric.setupContentProvider(Inbox::class.java, "sms")

    private fun arrive(sender: String, body: String, at: Long) {
        inbox.rows += arrayOf(sender, body, at)
        app.contentResolver.notifyChange(Telephony.Sms.Inbox.CONTENT_URI, null)
        // Idling runs the observer callbacks that notifyChange posted, so any code read from the
        // text exists before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newTextsGiveCodesOnceAllowed() {
        val codes = Codes()
        val sms = SmsInbox(app, codes)
        // This row is stored with time 1, which is older than any watch start, so it must never
        // become a code.
        inbox.rows += arrayOf<Any>("Bank", "Old code 111111", 1L)
        sms.start()
        arrive("Bank", "Your code is 654321", System.currentTimeMillis() + 1_000)
        // Without the permission nothing is watched.
        assertNull(codes.latest())

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        sms.start()
        // The repeated start must not add a second reading of any text, since the assertion below
        // expects exactly two codes.
        sms.start()
        arrive("Shop", "Your code is 987654", System.currentTimeMillis() + 2_000)
        // Both texts newer than the watch are read, the older one first; the text from before
        // the watch stays unread.
        assertEquals(listOf("987654", "654321"), codes.received.value.map { it.code })
        assertEquals("Shop", codes.latest()!!.sender)
        assertEquals(CodeSource.Sms, codes.latest()!!.source)
    }
}
