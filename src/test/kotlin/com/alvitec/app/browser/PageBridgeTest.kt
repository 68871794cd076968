/*
 * Drives PageBridge directly with fake frames and no page. Each Frame parses the bridge's request
 * (id, op, args), logs "name:op" in asked and answers through send, which calls
 * bridge.onPostMessage with the frame as the reply proxy. Reports use id 0 and go the same way.
 * The bridge's two callbacks fill events and presses, so a test reads what the bridge passed on.
 * In each test the hello reports come first, since the bridge only asks frames that have said
 * hello.
 */
package com.alvitec.app.browser

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.Target
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    private val view = PageView(ApplicationProvider.getApplicationContext()).apply { right = 1080; bottom = 2000 }
    private val events = ArrayList<EngineEvent>()
    private val presses = ArrayList<PageBridge.Press>()
    /**
     * The first callback collects engine events and the second collects long-press results.
     */
    private val bridge = PageBridge(view, { events += it }, { presses += it })
    private val asked = ArrayList<String>()

    /** A frame's script as the bridge sees it: it answers each request with [answer]'s object. */
    private inner class Frame(val name: String, val top: Boolean, val answer: (String, JsonObject) -> String?) :
        JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            val m = Json.parseToJsonElement(message).jsonObject
            val op = m["op"]!!.jsonPrimitive.content
            asked += "$name:$op"
            // A null answer sends no reply at all, so the bridge's call for that request waits out
            // its timeout.
            val reply = answer(op, m["args"]!!.jsonObject) ?: return
            // The reply echoes the request's id by splicing it in front of the answer's fields.
            // For example, id 7 with {"x":10,"y":20} becomes {"id":7,"x":10,"y":20}.
            send(this, """{"id":${m["id"]},${reply.removePrefix("{")}""")
        }

        // Byte messages and script runs are dropped; every check here rests on string messages.
        override fun postMessage(bytes: ByteArray) = Unit

        override fun executeJavaScript(script: String, receiver: androidx.webkit.WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException>?) = Unit

        fun report(json: String) = send(this, json)
    }

    /**
     * Every message reaches the bridge from the same view with an empty origin, and is marked as
     * the top frame's only for a top Frame.
     */
    private fun send(frame: Frame, json: String) =
        bridge.onPostMessage(view, WebMessageCompat(json), Uri.EMPTY, frame.top, frame)

    @Test
    fun framesAnswerRequestsAndLocateAddsTheirOffsets() = runBlocking {
        // Frame a never finds text, places its child at (100, 50), and reports scale 1.5, device
        // pixel ratio 2 and a scroll offset of 20 on x.
        val top = Frame("a", true) { op, _ ->
            when (op) {
                "contains" -> """{"found":false}"""
                "childOffset" -> """{"x":100,"y":50}"""
                "viewport" -> """{"scale":1.5,"dpr":2,"ox":20,"oy":0}"""
                else -> "{}"
            }
        }
        // Frame b finds only "pay" and has only element 5. Any op it does not know gets no reply.
        val child = Frame("b", false) { op, args ->
            when (op) {
                "contains" -> """{"found":${args["text"]!!.jsonPrimitive.content == "pay"}}"""
                "target" -> if (args["id"]!!.jsonPrimitive.content == "5") """{"x":10,"y":20}""" else """{"error":"no such element"}"""
                else -> null
            }
        }
        top.report("""{"id":0,"frame":"a","op":"hello"}""")
        child.report("""{"id":0,"frame":"b","op":"hello"}""")
        // The child report nests b inside a, so ordered lists the top frame first and its child
        // after it.
        top.report("""{"id":0,"frame":"a","op":"child","child":"b"}""")
        assertEquals(listOf("a", "b"), bridge.ordered())

        // True although frame a answers false: b's "found" for "pay" is enough.
        assertTrue(bridge.contains("pay"))
        assertFalse(bridge.contains("other"))
        // (10 + 100 - 20) × 2 × 1.5 = 270 and (20 + 50) × 3 = 210, in the view's pixels.
        assertEquals((270f to 210f) to null, bridge.locate(Target("b", 5, "button", "Pay")))
        // For element 6, b answers with an error, and locate hands that text back with no point.
        assertEquals(null to "no such element", bridge.locate(Target("b", 6, "button", "Pay")))
        // asked also holds the contains calls, so the log is cut at the first locate's
        // scrollChild. That call order is a's scrollChild, b's target, a's childOffset and a's
        // viewport.
        assertEquals(listOf("a:scrollChild", "b:target", "a:childOffset", "a:viewport"),
            asked.dropWhile { !it.endsWith("scrollChild") }.take(4))

        // A frame that never answers gives null once the wait ends, and a frame that went away is
        // no longer asked.
        assertNull(bridge.call("b", "look", timeoutMs = 50))
        // A gone report drops b from the bridge's frames.
        child.report("""{"id":0,"frame":"b","op":"gone"}""")
        assertEquals(listOf("a"), bridge.ordered())
        // Locating in a dropped frame answers with this message and no point.
        assertEquals(null to "the frame is gone; look again", bridge.locate(Target("b", 5, "button", "Pay")))
    }

    @Test
    fun reportsBecomeEngineEventsOnlyWhenTheyChange() {
        // This frame answers every op with an empty object.
        val top = Frame("a", true) { _, _ -> "{}" }
        top.report("""{"id":0,"frame":"a","op":"hello"}""")
        // The unknown ask is dropped, leaving only Login in the set.
        top.report("""{"id":0,"frame":"a","op":"asks","asks":["login","unknown"]}""")
        // Same set as before, so no second Asks event is sent.
        top.report("""{"id":0,"frame":"a","op":"asks","asks":["login"]}""")
        top.report("""{"id":0,"frame":"a","op":"media","playing":true}""")
        top.report("""{"id":0,"frame":"a","op":"press","link":"https://a.b/","image":null,"held":false}""")
        top.report("""{"id":0,"frame":"a","op":"submitted","url":"https://a.b/in","username":"ann","passwords":["pw"]}""")
        // Three events: the first asks, the media change and the submission. The hello and the
        // second asks add none, and the press goes to presses instead.
        assertEquals(3, events.size)
        assertEquals(EngineEvent.Asks(hashSetOf(Ask.Login)), events[0])
        assertEquals(EngineEvent.Media(true), events[1])
        val submitted = (events[2] as EngineEvent.Submitted).submission
        assertEquals(listOf("ann", "pw"), listOf(submitted.username, submitted.passwords.single()))
        // A press with a null image and held false equals a Press with only its link set.
        assertEquals(listOf(PageBridge.Press(link = "https://a.b/")), presses)
        // A foot message is addressed to the page's foot script, never waited on.
        assertEquals("""{"id":0,"op":"foot","args":{"h":40}}""",
            PageBridge.footMessage(JsonObject(mapOf("h" to JsonPrimitive(40)))))
    }
}
