/*
 * Checks how FeedbackDrafts offers a screenshot for a note and what it deletes when the note goes.
 * It is built over an in-memory database and the same Records object the test captures into, so a
 * capture made here is what offer sees. Each test gets a fresh instance and database, and the
 * driver is closed after each test.
 */
package com.alvitec.core.system

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.Records
import com.alvitec.app.system.KeystoreCredentialStore
import com.alvitec.core.backend.Backend
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.trails.Processes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackDraftsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A null name gives an in-memory database, so nothing carries over between tests.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * The test and the drafts share this Records object, so captures and kept copies made here are
     * the ones the drafts see.
     */
    private val shots = Records(context) { true }
    private val store = KeystoreCredentialStore().apply { prefs = context.getSharedPreferences("backend", 0) }
    private val drafts = FeedbackDrafts(
        Processes(db),
        Feedback(db, Backend(store, "http://127.0.0.1:9"), AppInfo("1.2", 12, "Pixel", "15")),
        ModelRelay { emptyFlow<Any>() },
        shots,
        MutableStateFlow(Mode.Normal),
        CoroutineScope(Dispatchers.Unconfined),
        {},
    )

    @After
    fun stop() = driver.close()

    @Test
    fun aScreenshotTakenForTheNoteIsOfferedAndItsKeptCopyGoesWithTheNote() {
        // start returns the new draft's id, and work(id) must then find it, which is why the
        // result is unwrapped with !!.
        val id = drafts.start("The page froze", "shell")
        // Nothing was captured yet, so there is nothing to offer.
        assertNull(drafts.offer(drafts.work(id)!!))

        // A 4x4 bitmap is enough to make one capture, which then becomes shots.latest().
        shots.capture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val offer = drafts.offer(drafts.work(id)!!)!!
        // The offer points at the latest capture and is not attached until the user takes it.
        assertEquals(shots.latest(), offer.at)
        assertFalse(offer.attached)

        // A copy kept for the note is deleted when the note goes.
        shots.keptOf(id).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        drafts.gone(id)
        assertFalse(shots.keptOf(id).exists())
        // Only the note's kept copy goes; the general latest capture survives gone().
        assertTrue(shots.latest() != null)
    }
}
