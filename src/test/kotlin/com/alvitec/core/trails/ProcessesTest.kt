/*
 * Runs one process through Processes from start to end: start it with a kind and its told lines,
 * store its work, look it up, end it. The told list drops blank entries, of() filters records by
 * kind, end removes the record and calls the gone callback with its id, and changes counts the
 * writes.
 */
package com.alvitec.core.trails

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessesTest {
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val processes = Processes(AlviTecDbImpl(driver))

    @After
    fun close() = driver.close()

    @Test
    fun aProcessIsStartedWorkedOnAndEnded() {
        val gone = ArrayList<String>()
        // The callback receives the ended id, which is collected here.
        processes.setGone { id: Any? -> gone += id as String }
        // The blank " " entry is dropped from told, as the check below shows.
        val id = processes.start(ProcessKind.Passwords, listOf("tidy", " ", "groups"))
        processes.setWork(id, """{"step":1}""")
        val record = processes.of(ProcessKind.Passwords).single() as ProcessRecord
        assertEquals(listOf("tidy", "groups"), record.told)
        assertEquals("""{"step":1}""", record.work)
        assertEquals(ProcessKind.Passwords, (processes.get(id) as ProcessRecord).kind)
        assertEquals(emptyList<Any>(), processes.of(ProcessKind.Feedback))
        processes.end(id)
        assertNull(processes.get(id))
        assertEquals(listOf(id), gone)
        // The counter reads 3 after start, setWork and end on a fresh database.
        assertEquals(3L, processes.changes.value)
    }
}
