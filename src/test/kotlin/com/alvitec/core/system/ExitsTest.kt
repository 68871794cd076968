/*
 * The phone's record of earlier exits going into the QA timeline: kinds and order, an ANR dump cut
 * to the process's own lines, a tombstone the test writes read as signal and frames, and nothing
 * taken twice.
 */
package com.alvitec.core.system

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ExitsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = context.getSystemService(ActivityManager::class.java)

    /**
     * Writes value as a protobuf varint, seven bits at a time with the low group first and 0x80
     * set on every byte but the last; 300 becomes 0xAC, 0x02. Callers here pass only non-negative
     * values.
     */
    private fun varint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var v = value
        while (v >= 0x80) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
        return out.toByteArray()
    }
    /**
     * A varint field: the tag is field shl 3 with wire type 0, so field 6 gets tag 0x30.
     */
    private fun num(field: Int, value: Long) = varint((field shl 3).toLong()) + varint(value)
    /**
     * A length-delimited field: the tag is (field shl 3) or 2, then the byte count, then the
     * bytes; field 10 gets tag 0x52.
     */
    private fun bytes(field: Int, value: ByteArray) = varint((field shl 3 or 2).toLong()) + varint(value.size.toLong()) + value
    private fun text(field: Int, value: String) = bytes(field, value.toByteArray())

    /**
     * Registers one earlier exit with the shadow ActivityManager; a null trace gives the exit no
     * trace stream.
     */
    private fun exit(reason: Int, at: Long, pid: Int, trace: ByteArray?) = shadowOf(manager).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(at).setPid(pid)
            .setTraceInputStream(trace?.inputStream()).build(),
    )

    @Test
    fun exitsGoIntoTheTimelineOnceWithTheirTraces() {
        // Has two pid sections, a blank line and a doubled space. The expected trace has no pid 99
        // lines and no "binder" thread, drops the blank line and the indentation, and folds the
        // doubled space to one.
        val anr = """
            ----- pid 41 at 2026-12-16 10:00:00 -----
            "main" prio=5 tid=1 Blocked
              at com.alvitec.app.Slow.run(Slow.kt:3)

            "alvitec" sysTid=41
                #00 pc 000000000004a5c4  /apex/libc.so (read+4)
            "binder" sysTid=45
                #00 pc 0000000000000001  /apex/libc.so (poll+4)
            ----- pid 99 at 2026-12-16 10:00:00 -----
            "other" prio=5 tid=1 Native
        """.trimIndent()
        // One frame message: pc in field 1, function name in field 4, offset 8 in field 5 and
        // library in field 6. It is printed as "pc <16 hex digits> libapp.so (name+8)".
        val frame = { pc: Long, function: String -> bytes(4, num(1, pc) + text(4, function) + num(5, 8) + text(6, "libapp.so")) }
        // Field 6 holds 7, and field 10 carries the signal name. Only the field 16 entry whose
        // field 1 is also 7 has its frames listed, so "idle" from entry 9 must not appear, and the
        // kept frames are numbered #00, #01.
        val tombstone = num(6, 7) + bytes(10, num(1, 11) + text(2, "SIGSEGV")) +
            bytes(16, num(1, 9) + bytes(2, frame(1, "idle"))) +
            bytes(16, num(1, 7) + bytes(2, frame(0x1234, "crash") + frame(0x10, "main")))
        // Added out of time order; record must sort them by timestamp.
        exit(ApplicationExitInfo.REASON_ANR, 2_000, 41, anr.toByteArray())
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 3_000, 42, tombstone)
        exit(ApplicationExitInfo.REASON_CRASH, 1_000, 40, null)
        // A user-requested exit is never recorded, as the three-module check below shows.
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 4_000, 43, null)

        val seen = ArrayList<Pair<String, JsonObject>>()
        // getOn returns true so record actually runs, and each call is kept in seen.
        val timeline = object : Timeline {
            override fun getOn() = true
            override fun record(module: String, detail: JsonObject, intendFail: Boolean) { seen += module to detail }
        }
        val prefs = context.getSharedPreferences("exits", 0)
        ExitsKt.record(manager, prefs, timeline)
        // The second call over the same prefs must add nothing, which the three-entry list below
        // proves.
        ExitsKt.record(manager, prefs, timeline)

        // Ordered by timestamp: crash at 1000, anr at 2000, native-crash at 3000.
        assertEquals(listOf("crash", "anr", "native-crash"), seen.map { it.first })
        val traces = seen.map { (_, detail) -> detail.getValue("trace").jsonArray.map { it.jsonPrimitive.content } }
        // An exit with no trace still has a trace key, holding an empty list.
        assertEquals(emptyList<String>(), traces[0])
        assertEquals(
            listOf(
                "\"main\" prio=5 tid=1 Blocked", "at com.alvitec.app.Slow.run(Slow.kt:3)",
                "\"alvitec\" sysTid=41", "#00 pc 000000000004a5c4 /apex/libc.so (read+4)",
            ),
            traces[1],
        )
        assertEquals(
            listOf("SIGSEGV", "#00 pc 0000000000001234 libapp.so (crash+8)", "#01 pc 0000000000000010 libapp.so (main+8)"),
            traces[2],
        )
    }
}
