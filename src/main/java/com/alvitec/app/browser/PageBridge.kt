/*
 * Holds per-frame bridge state and a press result; the press holder's fields start null or false
 * until assigned.
 *
 * Sends JSON requests to the script in each loaded frame of a page and turns the replies into
 * snapshots, form data, file contents, translation batches and screen points, then acts on the
 * page view with synthetic finger taps and committed text. Every request goes through call, which
 * tags a message with a fresh id, parks a deferred in replies and waits for it with a timeout. A
 * missing reply yields null, which most methods turn into an empty result or a failed Outcome.
 * Frame order comes from ordered, which walks the parents map down from the top frame. tap and
 * type build on locate, which needs the target's frame chain to still be loaded. onPostMessage
 * takes the frames' answers and reports (page.js is the other side).
 */
package com.alvitec.app.browser

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.net.Uri
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.alvitec.core.browser.Ask
import com.alvitec.core.backend.WireJson
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.Field
import com.alvitec.core.browser.FieldButton
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.FieldValue
import com.alvitec.core.browser.FormInfo
import com.alvitec.core.browser.FrameFields
import com.alvitec.core.browser.FrameSnapshot
import com.alvitec.core.browser.Node
import com.alvitec.core.browser.Outcome
import com.alvitec.core.browser.PageLanguage
import com.alvitec.core.browser.Submission
import com.alvitec.core.browser.Target
import com.alvitec.core.browser.TextSegment
import com.alvitec.core.custom.PictureRef
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Talks to the scripts loaded in a page's frames and drives gestures on
 * the view the page is drawn in.
 */
class PageBridge : WebViewCompat.WebMessageListener {
    /**
     * Receives the synthetic touches and the input connection, and its width and height bound the
     * points locate accepts.
     */
    var view: PageView
    /**
     * Called by report with an Asks or Media event, only when the combined state across frames
     * changes.
     */
    lateinit var emit: (EngineEvent) -> Unit
    lateinit var pressed: (Press) -> Unit

    // The error string for a frame that is no longer there.
    private val gone = "the frame is gone; look again"

    /**
     * One loaded frame: the proxy that requests are posted through, and whether it is the top
     * frame, which ordered starts from and locate requires at the root of a chain.
     */
    inner class Frame(
        val proxy: JavaScriptReplyProxy,
        val top: Boolean,
    ) {
        /**
         * This frame's own asks and playing state; report merges them over all frames into the
         * bridge-level fields.
         */
        var asks: Set<Ask> = emptySet()
        var playing = false
    }

    /** Loaded frames by id, and each child frame's parent id. */
    val frames = LinkedHashMap<String, Frame>()
    /**
     * Maps a child frame id to its parent id; a parent that is not in frames makes locate fail
     * with the gone message.
     */
    val parents = HashMap<String, String>()
    /**
     * Pending requests keyed by the id call put in the message; call removes an entry here when
     * its wait times out.
     */
    val replies = HashMap<Int, CompletableDeferred<JsonObject>>()
    /**
     * Pre-incremented before use, so request ids start at 1 and stay apart from the id 0 that
     * footMessage uses.
     */
    var nextId = 0

    /**
     * The union of asks last sent through emit; report compares a fresh union against it so an
     * unchanged set is not sent again.
     */
    var asks: Set<Ask> = emptySet()
    var playing = false
    var focused: String? = null
    var footArgs: JsonObject? = null
    var underControls: Boolean? = null


    constructor(view: PageView, emit: (EngineEvent) -> Unit, pressed: (Press) -> Unit) {
        this.view = view
        this.emit = emit
        this.pressed = pressed
    }

    companion object {
        /** The reply's "error" text, if it has one. */
        fun error(obj: JsonObject): String? = (obj["error"] as? JsonPrimitive)?.content

        /** The message that hands [args] to the page's foot script. */
        fun footMessage(args: JsonObject): String =
            JsonObject(mapOf("id" to JsonPrimitive(0), "op" to JsonPrimitive("foot"), "args" to args)).toString()

        /**
         * A missing or non-primitive key gives 0.0, so an absent offset adds nothing in locate.
         */
        fun number(key: String, obj: JsonObject) = (obj[key] as? JsonPrimitive)?.content?.toDouble() ?: 0.0
    }

    /** Sends one request to a frame and waits for the reply with the same
     *  id; null when the frame is unknown or no reply comes in time. */
    suspend fun call(
        frame: String,
        op: String,
        args: JsonObject = JsonObject(emptyMap()),
        timeoutMs: Long = 1500,
    ): JsonObject? {
        // An unknown frame returns null at once, with no id used and nothing posted.
        val target = frames[frame] ?: return null
        val id = ++nextId
        val latch = CompletableDeferred<JsonObject>()
        // Registered before posting, so the deferred exists before the frame can answer.
        replies[id] = latch
        target.proxy.postMessage(
            JsonObject(mapOf("id" to JsonPrimitive(id), "op" to JsonPrimitive(op), "args" to args)).toString()
        )
        // Waits up to timeoutMs, 1500 by default and 15000 for file transfers; withTimeoutOrNull
        // gives null on expiry instead of throwing.
        val out = withTimeoutOrNull(timeoutMs) { latch.await() }
        if (out == null) replies.remove(id)
        return out
    }

    /** The frame ids from the top frame down, each frame before its children. */
    fun ordered(): List<String> {
        // The first entry marked top, in insertion order, is the root; with no top frame every
        // per-frame method sees an empty list.
        val top = frames.entries.firstOrNull { it.value.top }?.key ?: return emptyList()
        val out = ArrayList<String>()
        fun visit(id: String) {
            out.add(id)
            // Children are the keys whose parent is id and that are still loaded, visited depth
            // first: parents {B to A, C to B} give A, B, C. Siblings follow HashMap iteration
            // order, not load order.
            parents.filterValues { it == id }.keys
                .filter { frames.containsKey(it) }
                .forEach(::visit)
        }
        visit(top)
        return out
    }

    /** Whether any frame contains [text]. */
    suspend fun contains(text: String): Boolean =
        ordered().any {
            // any stops at the first frame reporting found as true; a frame that times out counts
            // as not containing the text.
            call(it, "contains", JsonObject(mapOf("text" to JsonPrimitive(text))))
                ?.get("found")?.jsonPrimitive?.content == "true"
        }

    suspend fun controls(): List<FrameSnapshot> =
        ordered().mapNotNull { frame ->
            val reply = call(frame, "controls") ?: return@mapNotNull null
            // A reply without nodes, or with nodes that do not decode, drops this frame instead of
            // failing the whole call.
            val nodes = runCatching {
                WireJson.decodeFromJsonElement(ListSerializer(Node.serializer()), reply.getValue("nodes"))
            }.getOrNull() ?: return@mapNotNull null
            FrameSnapshot(frame, reply["url"]?.jsonPrimitive?.content ?: "", nodes)
        }

    suspend fun fields(): List<FrameFields> =
        ordered().mapNotNull { frame ->
            val reply = call(frame, "fields") ?: return@mapNotNull null
            // getValue throws when fields or buttons is absent; runCatching turns that, like a
            // decoding error, into a null that leaves this frame out.
            runCatching {
                val url = reply["url"]?.jsonPrimitive?.content ?: ""
                val fields = WireJson.decodeFromJsonElement(ListSerializer(Field.serializer()), reply.getValue("fields"))
                val buttons = WireJson.decodeFromJsonElement(
                    ListSerializer(FieldButton.serializer()), reply.getValue("buttons"))
                FrameFields(frame, url, fields, buttons)
            }.getOrNull()
        }

    /** The first frame that has the file at [url], asking for held files
     *  first, with that frame's reply. */
    suspend fun file(url: String): Pair<String, JsonObject>? {
        // Every frame is asked for held files before any is asked without them; with n silent
        // frames this can wait up to 2 × n × 15 seconds.
        for (held in listOf(true, false)) {
            for (frame in ordered()) {
                val reply = call(frame, "file", JsonObject(mapOf(
                    "url" to JsonPrimitive(url),
                    "held" to JsonPrimitive(held),
                )), 15000)?.takeIf { it["missing"] == null && error(it) == null }
                // A reply carrying a missing key or an error is treated like no reply, and the
                // search goes on.
                if (reply != null) return frame to reply
            }
        }
        return null
    }

    /**
     * The data string of one chunk starting at from, or null on timeout or when the reply has no
     * data.
     */
    suspend fun fileChunk(frame: String, url: String, from: Long, size: Int): String? =
        call(frame, "chunk", JsonObject(mapOf(
            "url" to JsonPrimitive(url),
            "from" to JsonPrimitive(from),
            "size" to JsonPrimitive(size),
        )), 15000)?.get("data")?.jsonPrimitive?.content

    suspend fun fileDone(frame: String, url: String) {
        call(frame, "fileDone", JsonObject(mapOf("url" to JsonPrimitive(url))))
    }

    /** Fills a form's fields with the given values. */
    suspend fun fill(frame: String, origin: String, values: List<FieldValue>): Outcome {
        // No reply becomes the gone message, an error reply passes its text through, and any other
        // reply counts as success.
        val r = call(frame, "fill", JsonObject(mapOf(
            "origin" to JsonPrimitive(origin),
            "values" to WireJson.encodeToJsonElement(ListSerializer(FieldValue.serializer()), values),
        ))) ?: return Outcome.Failed(gone)
        error(r)?.let { return Outcome.Failed(it) }
        return Outcome.Ok
    }

    suspend fun forms(): List<FormInfo> =
        ordered().flatMap { frame ->
            val reply = call(frame, "forms") ?: return@flatMap emptyList<FormInfo>()
            // A frame whose forms do not decode adds nothing, so the other frames' forms are still
            // returned.
            runCatching {
                WireJson.decodeFromJsonElement(ListSerializer(FormInfo.serializer()), reply.getValue("forms"))
            }.getOrDefault(emptyList())
        }

    /** The top frame's declared language, a text sample and its text blocks. */
    suspend fun language(): PageLanguage {
        val top = ordered().firstOrNull() ?: return PageLanguage(null, "", emptyList())
        val reply = call(top, "tr.language") ?: return PageLanguage(null, "", emptyList())
        // A blank declared language is reported as null, the same as an absent one.
        val declared = reply["declared"]?.jsonPrimitive?.contentOrNull?.takeUnless { it.isBlank() }
        val sample = reply["sample"]?.jsonPrimitive?.contentOrNull ?: ""
        // JSON null entries give a null content and are dropped by mapNotNull.
        val blocks = (reply["blocks"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return PageLanguage(declared, sample, blocks)
    }

    /** Finds where a target is on the view: scrolls each frame on the way
     *  from the top frame into view, asks the target's frame for its
     *  position, then adds each child frame's offset in its parent. */
    suspend fun locate(target: Target): Pair<Pair<Float, Float>?, String?> {
        // Filled from the target frame upward with addFirst, so chain[0] is the outermost frame
        // and the last element is the target's frame.
        val chain = ArrayDeque<String>()
        var at: String? = target.frame
        while (at != null) {
            if (!frames.containsKey(at)) return null to gone
            chain.addFirst(at)
            at = parents[at]
        }
        // The walk must end at the top frame; ending anywhere else returns the gone message.
        if (frames[chain.first()]?.top != true) return null to gone
        for (i in 0 until chain.size - 1) {
            // Each parent scrolls its child frame into view, outermost first; no reply is passed
            // over here, while an error reply stops the lookup.
            val sc = call(chain[i], "scrollChild", JsonObject(mapOf("child" to JsonPrimitive(chain[i + 1]))))
            if (sc != null) error(sc)?.let { return null to it }
        }
        val t = call(target.frame, "target", JsonObject(mapOf(
            "id" to JsonPrimitive(target.id),
            "role" to JsonPrimitive(target.role),
            "name" to JsonPrimitive(target.name),
        ))) ?: return null to "the frame didn't answer; look again"
        error(t)?.let { return null to it }
        // At this point x and y are in the target frame's own coordinates.
        var x = number("x", t); var y = number("y", t)
        // Offsets are added from the target's parent outward: for chain [A, B, C], B is asked for
        // C's offset, then A for B's, giving a position in A's coordinates.
        for (i in chain.size - 2 downTo 0) {
            val off = call(chain[i], "childOffset",
                JsonObject(mapOf("child" to JsonPrimitive(chain[i + 1])))) ?: return null to gone
            error(off)?.let { return null to it }
            x += number("x", off); y += number("y", off)
        }
        val vp = call(chain.first(), "viewport") ?: return null to "the page didn't answer"
        val scale = number("scale", vp)
        // The viewport origin is subtracted, then the result is multiplied by dpr times scale: x
        // 100, ox 20, dpr 2 and scale 1.5 give (100 − 20) × 3 = 240.
        val s = number("dpr", vp) * scale
        val px = ((x - number("ox", vp)) * s).toFloat()
        val py = ((y - number("oy", vp)) * s).toFloat()
        // A point outside the view's bounds is reported as an error instead of being returned.
        if (px < 0 || py < 0 || px > view.width || py > view.height) {
            return null to "the element is outside the page's view"
        }
        // Parses as (px to py) to null: the located point with no error.
        return px to py to null
    }

    suspend fun original() {
        val top = ordered().firstOrNull() ?: return
        call(top, "tr.original")
    }

    suspend fun pauseMedia() {
        // Frames are asked one at a time; each unanswered request waits out its timeout before the
        // next frame is asked.
        for (frame in ordered()) call(frame, "pause")
    }

    /** The top frame's pictures. */
    suspend fun pictures(): List<PictureRef> {
        val top = ordered().firstOrNull() ?: return emptyList()
        val at = call(top, "pictures") ?: return emptyList()
        // An absent pictures key returns empty directly; a decoding error gives empty through
        // getOrDefault.
        return runCatching {
            WireJson.decodeFromJsonElement(ListSerializer(PictureRef.serializer()), at["pictures"] ?: return emptyList())
        }.getOrDefault(emptyList())
    }

    /** Starts media in every frame; true if any frame played. */
    suspend fun playMedia(): Boolean =
        ordered().map { call(it, "play")?.get("played")?.jsonPrimitive?.content == "true" }.any { it }

    /** The shortest quiet time the frames report, Long.MAX_VALUE if none does. */
    suspend fun quiet(): Long =
        ordered().minOfOrNull {
            // An unanswered or non-numeric reply counts as Long.MAX_VALUE, so it never lowers the
            // minimum.
            call(it, "quiet")?.get("ms")?.jsonPrimitive?.content?.toLongOrNull() ?: Long.MAX_VALUE
        } ?: Long.MAX_VALUE

    /** Tells the listener when the frames' asks or media playback change. */
    fun report() {
        val all = HashSet<Ask>()
        for (frame in frames.values) all.addAll(frame.asks)
        if (all != asks) {
            val event = EngineEvent.Asks(all)
            // The stored set is updated before emit, so a listener that calls report again finds
            // no change and does not get the event twice.
            asks = all
            emit(event)
        }
        val anyPlaying = frames.values.any { it.playing }
        if (anyPlaying != playing) {
            val event = EngineEvent.Media(anyPlaying)
            playing = anyPlaying
            emit(event)
        }
    }

    /** Scrolls the top frame up or down. */
    suspend fun scroll(down: Boolean, edge: Boolean): Outcome {
        val top = ordered().firstOrNull() ?: return Outcome.Failed("the page isn't ready")
        // Success only means the top frame answered; the reply's content, including any error, is
        // not read.
        call(top, "scroll", JsonObject(mapOf(
            "down" to JsonPrimitive(down), "edge" to JsonPrimitive(edge)))) ?: return Outcome.Failed("the page didn't answer")
        return Outcome.Ok
    }

    /** Selects an option in the target element. */
    suspend fun select(target: Target, option: String): Outcome {
        // Only the target's id and the option are sent; role and name are used by locate, not
        // here.
        val r = call(target.frame, "select", JsonObject(mapOf(
            "id" to JsonPrimitive(target.id),
            "option" to JsonPrimitive(option))))
            ?: return Outcome.Failed(gone)
        error(r)?.let { return Outcome.Failed(it) }
        return Outcome.Ok
    }

    /** What each frame shows; frames other than the first are left out when empty. */
    suspend fun snapshot(): List<FrameSnapshot> =
        ordered().mapNotNull { frame ->
            val reply = call(frame, "look") ?: return@mapNotNull null
            val nodes = runCatching {
                WireJson.decodeFromJsonElement(ListSerializer(Node.serializer()), reply.getValue("nodes"))
            }.getOrNull() ?: return@mapNotNull null
            // After mapping, index 0 is the first frame that answered, normally the top frame; it
            // is kept even with no nodes, while later empty frames are filtered out.
            FrameSnapshot(frame, reply["url"]?.jsonPrimitive?.content ?: "", nodes)
        }.filterIndexed { i, snapshot -> i == 0 || snapshot.nodes.isNotEmpty() }

    /** Submit the form of a page element. */
    suspend fun submit(frame: String, id: Int): Outcome {
        val r = call(frame, "submit", JsonObject(mapOf("id" to JsonPrimitive(id))))
            ?: return Outcome.Failed(gone)
        error(r)?.let { return Outcome.Failed(it) }
        return Outcome.Ok
    }

    /** Taps the target. Up to five times it waits and locates the target
     *  again, stopping once it no longer moves, then presses there. */
    suspend fun tap(target: Target): Outcome {
        // Locates once, then up to five more times, 150 ms apart, until two results in a row are
        // equal. A target that is still moving is pressed where it settled.
        val first = locate(target)
        var where = first
        for (attempt in 0 until 5) {
            // A failed locate ends the loop; if a re-locate fails, where already holds that
            // failure and the next pass breaks on it.
            val a = where.first ?: break
            delay(150)
            val b = locate(target)
            if (b.first == a) break
            where = b
        }
        val (pair, stale) = where
        // locate always pairs a null point with a message, so stale is set whenever pair is null.
        val (x, y) = pair ?: return Outcome.Failed(stale!!)
        val down = SystemClock.uptimeMillis()
        // Down and up share one downTime and are 60 ms apart, making a single short press at one
        // point.
        touch(MotionEvent.ACTION_DOWN, down, down, x, y)
        delay(60)
        touch(MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), x, y)
        return Outcome.Ok
    }

    /**
     * Frames that time out or reply without text are left out, so the list can be shorter than the
     * frame count.
     */
    suspend fun text(): List<String> =
        ordered().mapNotNull { call(it, "text")?.get("text")?.jsonPrimitive?.content }

    fun touch(action: Int, downTime: Long, t: Long, x: Float, y: Float) {
        val pp = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER })
        val pc = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = .1f })
        // One finger pointer with full pressure, no meta or button state, unit precision and a
        // touchscreen source, so the view handles it like a real touch.
        val e = MotionEvent.obtain(downTime, t, action, 1, pp, pc, 0, 0,
            1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // Sent through the view as a finger's touch would be.
        view.dispatchTouchEvent(e)
        // Recycled after dispatch returns, giving the event back to MotionEvent's pool.
        e.recycle()
    }

    /** Hands translated texts back to the top frame. */
    suspend fun translated(asked: List<Int>, texts: Map<Int, String>, failed: Boolean) {
        val top = ordered().firstOrNull() ?: return
        // JSON object keys are strings, so the integer keys of texts are sent as their decimal
        // strings.
        call(top, "tr.put", JsonObject(mapOf(
            "asked" to JsonArray(asked.map { JsonPrimitive(it) }),
            "texts" to JsonObject(texts.entries.associate { (k, v) -> k.toString() to JsonPrimitive(v) }),
            "failed" to JsonPrimitive(failed),
        )))
    }

    /** Type into a field: tap it, then commit the text through the view's
     *  input connection. */
    suspend fun type(target: Target, text: String): Outcome {
        // Tapping first focuses the field in the page; a failed tap is returned unchanged.
        val tapped = tap(target)
        if (tapped is Outcome.Failed) return tapped
        delay(150)
        // Only an error reply stops typing; a prepare request that gets no reply is passed over.
        call(target.frame, "prepare", JsonObject(mapOf("id" to JsonPrimitive(target.id))))?.let {
            error(it)?.let { e -> return Outcome.Failed(e) }
        }
        val v = view
        v.requestFocus()
        // The connection comes from the page view after it takes focus; null means nothing accepts
        // text there.
        val ic = v.onCreateInputConnection(EditorInfo())
            ?: return Outcome.Failed("the field doesn't take typing")
        // newCursorPosition 1 puts the cursor after the committed text, and finishComposingText
        // ends any composition left open.
        ic.commitText(text, 1)
        ic.finishComposingText()
        return Outcome.Ok
    }

    /** Text segments of the top frame that are not yet translated. */
    suspend fun untranslated(chars: Int, newest: Boolean, to: String): List<TextSegment> {
        val top = ordered().firstOrNull() ?: return emptyList()
        val reply = call(top, "tr.take", JsonObject(mapOf(
            "chars" to JsonPrimitive(chars),
            "newest" to JsonPrimitive(newest),
            "to" to JsonPrimitive(to),
        ))) ?: return emptyList()
        // Missing segments or a decoding error give an empty list, the same as no reply.
        return runCatching {
            WireJson.decodeFromJsonElement(ListSerializer(TextSegment.serializer()), reply.getValue("segments"))
        }.getOrDefault(emptyList())
    }

    /**
     * Runs [marker], a script expression, in the top frame's page world and gives its result as
     * text; null when the frame is gone or does not answer.
     */
    suspend fun read(marker: String): String? {
        val top = ordered().firstOrNull() ?: return null
        return call(top, "read", JsonObject(mapOf("marker" to JsonPrimitive(marker))))
            ?.get("value")?.jsonPrimitive?.contentOrNull
    }

    /**
     * Takes one message from a frame's script: a reply to [call] (a non-zero id), or a report the
     * frame sends by itself ("hello", "child", "gone", "asks", "media", "press", "focus", "typed",
     * "submitted", "untranslated").
     */
    override fun onPostMessage(
        view: android.webkit.WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        val m = runCatching { WireJson.parseToJsonElement(message.data ?: return) as JsonObject }.getOrNull() ?: return
        val id = m["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        // A reply completes the waiting call; one that came after its timeout finds nothing.
        if (id != 0) {
            replies.remove(id)?.complete(m)
            return
        }
        val frame = m["frame"]?.jsonPrimitive?.contentOrNull ?: return
        fun text(key: String) = m[key]?.jsonPrimitive?.contentOrNull
        fun flag(key: String) = m[key]?.jsonPrimitive?.booleanOrNull ?: false
        when (text("op")) {
            "hello" -> frames[frame] = Frame(replyProxy, isMainFrame)
            "child" -> text("child")?.let { parents[it] = frame }
            "gone" -> {
                frames.remove(frame)
                parents.remove(frame)
                report()
            }
            "asks" -> frames[frame]?.let { f ->
                f.asks = (m["asks"] as? JsonArray).orEmpty().mapNotNull { Ask.named(it.jsonPrimitive.content) }.toSet()
                report()
            }
            "media" -> frames[frame]?.let { f ->
                f.playing = flag("playing")
                report()
            }
            "press" -> pressed(Press(text("link"), text("image"), flag("held"), text("video"), flag("streamed")))
            "focus" -> {
                val field = m["field"]?.let { runCatching { WireJson.decodeFromJsonElement(Field.serializer(), it) }.getOrNull() }
                focused = field?.let { frame }
                emit(EngineEvent.Focus(field?.let { FieldFocus().apply { this.frame = frame; url = text("url") ?: ""; this.field = it } }))
            }
            "typed" -> emit(EngineEvent.Typed(text("url") ?: "", text("field") ?: "", text("type") ?: "",
                text("value"), flag("secret")))
            "submitted" -> emit(EngineEvent.Submitted(Submission(frame, text("url") ?: "", text("username"),
                (m["passwords"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }, flag("newPassword"))))
            "untranslated" -> emit(EngineEvent.Untranslated)
        }
    }

    /** What a press on the page found, as one value. */
    data class Press(
        var link: String? = null,
        var image: String? = null,
        var held: Boolean = false,
        var video: String? = null,
        var streamed: Boolean = false,
    )
}
