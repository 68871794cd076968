/*
 * Keeps five untyped slots (tags, method, headers, url, body) whose meaning is set by whichever
 * constructor filled them. Every method casts those slots back to the types one constructor
 * stored, so a method only works on an instance built by its matching constructor; on any other
 * instance the cast throws ClassCastException. The constructors cover splitting styled text into
 * per-paragraph intrinsics, wiring sheet, ask and settings objects, listing browser tools, an
 * awaiter queue, and an HTTP request builder. Request building runs url, method and header, then
 * build. The layout methods read url as a Layout with paragraph-end, Bidi and buffer caches in the
 * other slots, and the awaiter methods guard their slots with the lock object held in url.
 */
package okhttp3

import android.text.Layout
import android.text.TextUtils
import androidx.collection.MutableObjectList
import androidx.compose.runtime.CancellationHandle
import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphIntrinsicInfo
import androidx.compose.ui.text.ParagraphIntrinsics
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.android.LayoutHelper
import androidx.compose.ui.text.android.StaticLayoutFactory
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.getLocalAnnotations
import androidx.compose.ui.text.internal.throwIllegalArgumentException
import androidx.compose.ui.text.intersect
import androidx.compose.ui.unit.Density
import androidx.room.RoomOpenDelegate
import androidx.room.driver.SupportSQLiteConnection
import androidx.room.driver.SupportSQLiteConnectionPool
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.execSQL
import java.text.Bidi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import okhttp3.internal.EmptyTags
import okhttp3.internal.commonAddLenient
import okhttp3.internal.headersCheckName
import okhttp3.internal.headersCheckValue
import okhttp3.internal.http.HttpMethod

/**
 * Only the styled-text constructor fills the slots that the ParagraphIntrinsics overrides read:
 * tags holds the paragraph info list, and headers and body hold the lazy min and max widths.
 */
class `Request$Builder` : ParagraphIntrinsics {
    /**
     * Each slot is declared Any? because different constructors store unrelated types in it, so
     * readers must know which constructor ran.
     */
    @JvmField var tags: Any? = null
    @JvmField var method: Any? = null
    @JvmField var headers: Any? = null
    @JvmField var url: Any? = null
    @JvmField var body: Any? = null

    override val hasStaleResolvedFonts: Boolean
        get() {
            // Reports stale fonts when at least one paragraph's intrinsics does, so a single
            // paragraph with a changed font makes the whole text stale.
            val paragraphIntrinsics = tags as List<ParagraphIntrinsicInfo>
            return paragraphIntrinsics.any { it.intrinsics.hasStaleResolvedFonts }
        }
    /**
     * Both widths come from lazies built in the text constructor and are computed on first read
     * only; reading them on an instance made by another constructor fails the cast.
     */
    override val maxIntrinsicWidth: Float get() = (body as Lazy<Float>).value
    override val minIntrinsicWidth: Float get() = (headers as Lazy<Float>).value

    /**
     * Splits the styled text into paragraphs that do not overlap, gives each one its own local
     * annotations, style and rebased placeholders, and builds one ParagraphIntrinsics per
     * paragraph, storing the list in tags.
     */
    constructor(
        text: AnnotatedString,
        style: TextStyle,
        fontFamilyResolver: FontFamily.Resolver,
        density: Density,
        placeholders: List<AnnotatedString.Range<Placeholder>>,
        createClippedParagraphs: Boolean
    ) {
        this.url = text
        this.method = placeholders
        // LazyThreadSafetyMode.NONE adds no locking, so these widths must be read from one thread.
        // The lambdas read tags when they first run, and tags is only assigned at the end of this
        // constructor.
        this.headers = lazy(LazyThreadSafetyMode.NONE) {
            (tags as List<ParagraphIntrinsicInfo>).maxOfOrNull { it.intrinsics.minIntrinsicWidth } ?: 0f
        }
        this.body = lazy(LazyThreadSafetyMode.NONE) {
            (tags as List<ParagraphIntrinsicInfo>).maxOfOrNull { it.intrinsics.maxIntrinsicWidth } ?: 0f
        }

        val paragraphStyle = style.paragraphStyle
        val textStr = text.text

        // Split the text into non-overlapping paragraphs, nesting styles that lie inside one another.
        val sortedStyles = text.paragraphStylesOrNull?.sortedBy { it.start } ?: emptyList()
        val paragraphs = ArrayList<AnnotatedString.Range<ParagraphStyle>>()
        val openStyles = ArrayDeque<AnnotatedString.Range<ParagraphStyle>>()
        var lastOffset = 0
        for (index in sortedStyles.indices) {
            val original = sortedStyles[index]
            // Each style is merged over the base paragraph style from the TextStyle, so any field
            // the range leaves unset inherits the base value.
            val current = original.copy(item = paragraphStyle.merge(original.item))
            val item = current.item
            val end = current.end
            val start = current.start
            // Closes open styles that end before the new style starts. With [0,10) open and a new
            // style at 4, [lastOffset,4) is emitted and the outer style stays open. With a new
            // style at 12, [lastOffset,10) is emitted and every open style ending at 10 is popped.
            while (lastOffset < start && openStyles.isNotEmpty()) {
                val top = openStyles.last()
                if (start < top.end) {
                    paragraphs.add(AnnotatedString.Range(top.item, lastOffset, start))
                    lastOffset = start
                } else {
                    paragraphs.add(AnnotatedString.Range(top.item, lastOffset, top.end))
                    lastOffset = top.end
                    // Pops every style that ends at the same offset, so a nested style and its
                    // parent that share an end are both closed together.
                    while (openStyles.isNotEmpty() && lastOffset == openStyles.last().end) {
                        openStyles.removeLast()
                    }
                }
            }
            // Text not covered by any style gets its own paragraph that uses the base style, so
            // the paragraphs cover the text with no gaps.
            if (lastOffset < start) {
                paragraphs.add(AnnotatedString.Range(paragraphStyle, lastOffset, start))
                lastOffset = start
            }
            val top = openStyles.lastOrNull()
            if (top != null) {
                // A style with exactly the same range as the open one is merged into it rather
                // than nested, so the pair produces one paragraph.
                if (top.start == start && top.end == end) {
                    openStyles.removeLast()
                    openStyles.addLast(AnnotatedString.Range(top.item.merge(item), start, end))
                } else if (top.start == top.end) {
                    paragraphs.add(AnnotatedString.Range(top.item, top.start, top.end))
                    openStyles.removeLast()
                    openStyles.addLast(AnnotatedString.Range(item, start, end))
                } else {
                    // A new style must lie inside the style that encloses it. Open [0,10) followed
                    // by [5,15) is a partial overlap and throws IllegalArgumentException.
                    if (top.end < end) {
                        throw IllegalArgumentException()
                    }
                    // The nested style is pushed already merged with its parent, so inner
                    // paragraphs inherit the outer fields they do not set.
                    openStyles.addLast(AnnotatedString.Range(top.item.merge(item), start, end))
                }
            } else {
                openStyles.addLast(AnnotatedString.Range(item, start, end))
            }
        }
        // Emits the styles still open after the last range, innermost first. Each one runs from
        // lastOffset to its own end.
        while (lastOffset <= textStr.length && openStyles.isNotEmpty()) {
            val top = openStyles.last()
            val end = top.end
            paragraphs.add(AnnotatedString.Range(top.item, lastOffset, end))
            lastOffset = end
            while (openStyles.isNotEmpty() && end == openStyles.last().end) {
                openStyles.removeLast()
            }
        }
        // Text after the last styled range becomes a final paragraph with the base style.
        if (lastOffset < textStr.length) {
            paragraphs.add(AnnotatedString.Range(paragraphStyle, lastOffset, textStr.length))
        }
        // Empty or unstyled-empty text still yields one empty paragraph, so the info list always
        // has at least one entry.
        if (paragraphs.isEmpty()) {
            paragraphs.add(AnnotatedString.Range(paragraphStyle, 0, 0))
        }

        val infoList = ArrayList<ParagraphIntrinsicInfo>(paragraphs.size)
        for (index in paragraphs.indices) {
            val paragraph = paragraphs[index]
            val start = paragraph.start
            val end = paragraph.end
            // Zero-length paragraphs get an empty string instead of calling substring.
            val paragraphText = if (start != end) textStr.substring(start, end) else ""
            val annotatedString = AnnotatedString(
                paragraphText,
                text.getLocalAnnotations(start, end) { it.item !is ParagraphStyle } ?: emptyList()
            )
            var item = paragraph.item
            // When the paragraph's direction value is 0, it takes the base style's direction and
            // keeps all of its other fields.
            if (item.textDirection.value == 0) {
                item = ParagraphStyle(
                    item.textAlign,
                    paragraphStyle.textDirection,
                    item.lineHeight,
                    item.textIndent,
                    item.platformStyle,
                    item.lineHeightStyle,
                    item.lineBreak,
                    item.hyphens,
                    item.textMotion
                )
            }
            // The base paragraph style is merged again under the paragraph's own style, and the
            // span style is shared by every paragraph.
            val paragraphTextStyle = TextStyle(style.spanStyle, paragraphStyle.merge(item))
            val annotations = annotatedString.annotations ?: emptyList()
            val allPlaceholders = this.method as List<AnnotatedString.Range<Placeholder>>
            val localPlaceholders = ArrayList<AnnotatedString.Range<Placeholder>>(allPlaceholders.size)
            // Each placeholder that touches the paragraph must lie fully inside it and is rebased
            // to the paragraph's start. For paragraph [10,20), placeholder [12,13) becomes [2,3),
            // while [18,22) throws.
            for (placeholderIndex in allPlaceholders.indices) {
                val placeholder = allPlaceholders[placeholderIndex]
                if (intersect(start, end, placeholder.start, placeholder.end)) {
                    if (start > placeholder.start || placeholder.end > end) {
                        throwIllegalArgumentException("placeholder can not overlap with paragraph.")
                    }
                    localPlaceholders.add(
                        AnnotatedString.Range(placeholder.item, placeholder.start - start, placeholder.end - start)
                    )
                }
            }
            val intrinsics = ParagraphIntrinsics(
                paragraphText,
                paragraphTextStyle,
                annotations,
                density,
                fontFamilyResolver,
                localPlaceholders,
                createClippedParagraphs
            )
            // The info keeps absolute start and end offsets, while the intrinsics themselves work
            // in paragraph-local offsets.
            infoList.add(ParagraphIntrinsicInfo(intrinsics, start, end))
        }
        // Assigned last, so the lazies and hasStaleResolvedFonts only see the finished list.
        this.tags = infoList
    }

    /**
     * Keeps a copy of the initial values in url and two empty maps of per-key state flows in
     * headers and body. tags is a lambda that returns a fresh copy of the current values each time
     * it is called.
     */
    constructor(initialState: Map<String, Any?>) {
        url = LinkedHashMap(initialState)
        method = LinkedHashMap<String, Any?>()
        headers = LinkedHashMap<String, MutableStateFlow<Any?>>()
        body = LinkedHashMap<String, MutableStateFlow<Any?>>()
        tags = { LinkedHashMap(url as Map<String, Any?>) }
    }

    /**
     * Kind 2 builds the awaiter queue: url is the lock, headers the packed counter, and body and
     * tags the active and spare lists. Any other kind builds an HTTP request builder that defaults
     * to GET with empty tags and a fresh Headers.Builder.
     */
    constructor(kind: Int) {
        when (kind) {
            2 -> {
                url = Any()
                headers = AtomicInt(0)
                body = MutableObjectList<AwaiterQueue.Awaiter>()
                tags = MutableObjectList<AwaiterQueue.Awaiter>()
            }
            else -> {
                tags = EmptyTags
                method = "GET"
                // url stays null here, so build throws until url is called.
                headers = Headers.Builder()
            }
        }
    }

    constructor()

    /**
     * Snapshots the builder into a Request. A missing url throws IllegalStateException. Headers
     * are built into an immutable copy, the body may be null, and tags must be EmptyTags.
     */
    fun build(): Request {
        val request = Request(0)
        val url = url as HttpUrl? ?: throw IllegalStateException("url == null")
        request.url = url
        request.method = method as String
        request.headers = (headers as Headers.Builder).build()
        request.body = body as RequestBody?
        request.tags = tags as EmptyTags
        return request
    }

    /**
     * Replaces every existing value for the name. Name and value are checked before removeAll, so
     * invalid input throws and leaves the builder unchanged.
     */
    fun header(name: String, value: String) {
        val headers = headers as Headers.Builder
        headersCheckName(name)
        headersCheckValue(value, name)
        headers.removeAll(name)
        headers.commonAddLenient(name, value)
    }

    /**
     * Rejects an empty method. Methods such as POST or PUT need a body, so method("POST", null)
     * throws. A non-null body is accepted only when HttpMethod.permitsRequestBody allows it. Both
     * slots change only after the checks pass.
     */
    fun method(method: String, body: RequestBody?) {
        require(method.isNotEmpty()) { "method.isEmpty() == true" }
        if (body == null) {
            require(!(method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH" || method == "QUERY" || method == "REPORT")) { "method $method must have a request body." }
        } else {
            require(HttpMethod.permitsRequestBody(method)) { "method $method must not have a request body." }
        }
        this.method = method
        this.body = body
    }

    fun url(url: String) {
        var url = url
        when {
            url.startsWith("ws:", ignoreCase = true) -> {
                url = "http:${url.substring(3)}"
            }

            url.startsWith("wss:", ignoreCase = true) -> {
                url = "https:${url.substring(4)}"
            }
        }
        val builder = HttpUrl.Builder()
        // A null base means the string is parsed as an absolute URL.
        builder.parse(null, url)
        this.url = builder.build()
    }

    /**
     * The value comes first and the key second. The plain value map is always updated, and flows
     * registered under the key in headers or body are pushed the new value. Keys with no flow are
     * skipped.
     */
    fun set(value: Any?, notBlank: String) {
        (url as LinkedHashMap<String, Any?>)[notBlank] = value
        (headers as LinkedHashMap<String, MutableStateFlow<Any?>>)[notBlank]?.value = value
        (body as LinkedHashMap<String, MutableStateFlow<Any?>>)[notBlank]?.value = value
    }

    /**
     * Creates the Room master table if it is missing and writes the delegate's identity hash under
     * a fixed row id. INSERT OR REPLACE keeps that table at a single row however many times this
     * runs.
     */
    fun updateIdentity(db: SupportSQLiteConnection) {
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '${(method as RoomOpenDelegate).identityHash}')")
    }

    /**
     * Returns null when body holds anything other than a SupportSQLiteConnectionPool.
     */
    internal fun getSupportOpenHelper(): SupportSQLiteOpenHelper? {
        val pool = body as? SupportSQLiteConnectionPool ?: return null
        return pool.supportDriver.openHelper
    }

    fun addFrameState(visible: List<Any?>) {
        val marked = tags as ArrayList<Int>
        val removed = body as ArrayList<Int>
        val frames = headers as ArrayList<Any?>
        val last = visible.size - 1
        if (last < 0) {
            // Runs only when nothing is visible and frames are stored. Marked indices are
            // collected into removed before any deletion takes place.
            if (frames.size > 0) {
                val size = frames.size
                for (index in 0 until size) {
                    if (marked.contains(index)) {
                        removed.add(index)
                    } else {
                        // Stored frames never have the expected type, so any entry fails the cast.
                        if (frames[index] != null) {
                            throw ClassCastException()
                        }
                        val next = index + 1
                        if (next < frames.size) {
                            frames[next]!!
                            throw ClassCastException()
                        }
                    }
                }
                // Deletes from the highest collected index down, so earlier removals do not shift
                // the positions still to be removed.
                for (index in removed.size - 1 downTo 0) {
                    frames.removeAt(removed[index])
                }
                // Once every frame is gone, all three lists are cleared together.
                if (frames.size <= 0) {
                    frames.clear()
                    removed.clear()
                    marked.clear()
                    return
                }
                frames[0]!!
                throw ClassCastException()
            }
            return
        }
        visible[last]!!
        throw ClassCastException()
    }

    /**
     * Walks back from the given offset over trailing whitespace, stopping at lineStart. The
     * characters skipped are space, newline and several Unicode spaces, but not U+2007. For text
     * "ab  " with line end 4 and lineStart 0, it returns 2.
     */
    fun lineEndToVisibleEnd(line: Int, lineStart: Int): Int {
        val layout = url as Layout
        var e = line
        while (e > lineStart) {
            val ch = layout.text[e - 1]
            if (ch == ' ' || ch == '\n' || ch == '\u1680' || ch in '\u2000'..'\u200A' && ch != '\u2007' || ch == '\u205F' || ch == '\u3000') e--
            else break
        }
        return e
    }

    /**
     * Clamps the offset to the end of its own line before asking the layout for the primary or
     * secondary horizontal position.
     */
    fun getDownstreamHorizontal(line: Int, usePrimary: Boolean): Float {
        val layout = url as Layout
        val le = layout.getLineEnd(layout.getLineForOffset(line))
        val offset = if (line > le) le else line
        return if (usePrimary) layout.getPrimaryHorizontal(offset) else layout.getSecondaryHorizontal(offset)
    }

    /**
     * Finds the x position of an offset, taking bidi runs into account at line starts and ends
     * inside clamped lines. The per-paragraph Bidi results are cached in headers and body.
     */
    fun getHorizontalPosition(index: Int, fromStart: Boolean, clamp: Boolean): Float {
        val paragraphEnds = method as ArrayList<Int>
        val layout = url as Layout
        if (!clamp) return getDownstreamHorizontal(index, fromStart)
        val lineNo = StaticLayoutFactory.getLineForOffset(layout, index, clamp)
        val lineStart = layout.getLineStart(lineNo)
        val lineEnd = layout.getLineEnd(lineNo)
        // Offsets inside a line, or at the very start or end of the text, do not sit on a run
        // boundary, so they use the plain layout position.
        if (index != lineStart && index != lineEnd) return getDownstreamHorizontal(index, fromStart)
        if (index == 0 || index == layout.text.length) return getDownstreamHorizontal(index, fromStart)

        // Maps the offset to a paragraph through the sorted paragraph ends. With ends [5,12,20],
        // index 8 gives paragraph 1. Index 12 is found at position 1, giving 2, and is then
        // stepped back to paragraph 1, the paragraph that ends at 12.
        val found = paragraphEnds.binarySearch(index)
        var paragraph = if (found < 0) -(found + 1) else found + 1
        if (clamp && paragraph > 0 && index == paragraphEnds[paragraph - 1]) {
            paragraph -= 1
        }
        val paragraphStart = if (paragraph == 0) 0 else paragraphEnds[paragraph - 1]
        var isRtl = layout.getParagraphDirection(layout.getLineForOffset(paragraphStart)) == Layout.DIR_RIGHT_TO_LEFT
        val visibleEnd = lineEndToVisibleEnd(lineEnd, lineStart)
        // Bidi works in offsets relative to the paragraph, so the line start and its visible end
        // are shifted by the paragraph start.
        val bidiStart = lineStart - paragraphStart
        val bidiEnd = visibleEnd - paragraphStart

        // Bidi analysis is done once per paragraph and cached.
        val paragraphBidis = headers as ArrayList<Bidi?>
        val computed = body as BooleanArray
        val paragraphBidi: Bidi?
        if (computed[paragraph]) {
            paragraphBidi = paragraphBidis[paragraph]
        } else {
            val paragraphEnd = paragraphEnds[paragraph]
            val length = paragraphEnd - paragraphStart
            // tags caches one reusable char buffer, which is replaced only when it is too small
            // for this paragraph.
            var buffer = tags as CharArray?
            if (buffer == null || buffer.size < length) {
                buffer = CharArray(length)
            }
            TextUtils.getChars(layout.text, paragraphStart, paragraphEnd, buffer, 0)
            paragraphBidi = if (Bidi.requiresBidi(buffer, 0, length)) {
                val flags = if (isRtl) Bidi.DIRECTION_RIGHT_TO_LEFT else Bidi.DIRECTION_LEFT_TO_RIGHT
                val bidi = Bidi(buffer, 0, null, 0, length, flags)
                // A single run means the whole paragraph has one direction, so null is stored and
                // later calls skip line-level bidi.
                if (bidi.runCount == 1) null else bidi
            } else {
                null
            }
            paragraphBidis[paragraph] = paragraphBidi
            computed[paragraph] = true
            if (paragraphBidi != null) {
                // A buffer handed to a Bidi is not reused.
                val cached = tags as CharArray?
                buffer = if (buffer === cached) null else cached
            }
            tags = buffer
        }

        // The line Bidi covers only the visible part of the line, so trailing whitespace does not
        // add a run.
        val lineBidi = paragraphBidi?.createLineBidi(bidiStart, bidiEnd)
        if (lineBidi != null && lineBidi.runCount != 1) {
            val runCount = lineBidi.runCount
            // Runs are shifted back to absolute text offsets, and an odd embedding level marks a
            // right-to-left run.
            val runs = Array(runCount) { run ->
                LayoutHelper.BidiRun(
                    lineBidi.getRunStart(run) + lineStart,
                    lineBidi.getRunLimit(run) + lineStart,
                    lineBidi.getRunLevel(run) % 2 == 1
                )
            }
            val levels = ByteArray(lineBidi.runCount) { lineBidi.getRunLevel(it).toByte() }
            // Reorders the runs into visual left-to-right order using their levels, so
            // neighbouring array entries are visual neighbours.
            Bidi.reorderVisually(levels, 0, runs, 0, runCount)
            // At a line start, it finds the run beginning there. Edge runs map to the line's left
            // or right bound. Otherwise it takes the start of the visually adjacent run on the
            // side chosen by direction.
            if (index == lineStart) {
                val run = runs.indexOfFirst { it.start == index }
                if (fromStart || isRtl == runs[run].isRtl) {
                    isRtl = !isRtl
                }
                if (run == 0 && isRtl) return layout.getLineLeft(lineNo)
                if (run == runCount - 1 && !isRtl) return layout.getLineRight(lineNo)
                return if (isRtl) {
                    layout.getPrimaryHorizontal(runs[run - 1].start)
                } else {
                    layout.getPrimaryHorizontal(runs[run + 1].start)
                }
            }
            // Offsets beyond the visible end are pulled back over whitespace first, so they can
            // match the end of a run.
            val offset = if (index > visibleEnd) lineEndToVisibleEnd(index, lineStart) else index
            val run = runs.indexOfFirst { it.end == offset }
            if (!fromStart && isRtl != runs[run].isRtl) {
                isRtl = !isRtl
            }
            if (run == 0 && isRtl) return layout.getLineLeft(lineNo)
            if (run == runCount - 1 && !isRtl) return layout.getLineRight(lineNo)
            return if (isRtl) {
                layout.getPrimaryHorizontal(runs[run - 1].end)
            } else {
                layout.getPrimaryHorizontal(runs[run + 1].end)
            }
        }
        // When the line is a single run, the result is the line's left or right edge, chosen from
        // the direction of the line's first character, the paragraph direction and fromStart.
        val rtlChar = layout.isRtlCharAt(lineStart)
        if (fromStart || isRtl == rtlChar) {
            isRtl = !isRtl
        }
        return if (if (index == lineStart) isRtl else !isRtl) layout.getLineLeft(lineNo) else layout.getLineRight(lineNo)
    }

    /**
     * Registers an awaiter unless a failure is already stored, in which case it resumes the
     * awaiter with that failure and returns an empty handle. The first awaiter of a generation
     * runs the callback outside the lock. If the callback throws, the first failure is stored,
     * every queued awaiter is failed, and the generation is advanced.
     */
    fun addAwaiter(awaiter: AwaiterQueue.Awaiter, callback: (() -> Unit)?): CancellationHandle {
        // The low 27 bits of the state count awaiters, the 4 bits above them hold the generation.
        var generation = -1
        var first = false
        synchronized(url!!) {
            val failure = method as Throwable?
            if (failure != null) {
                awaiter.resumeWithException(failure)
                return NeverEqualPolicy.Empty
            }
            val state = headers as AtomicInt
            var current: Int
            var next: Int
            do {
                current = state.get()
                next = current + 1
            } while (!state.compareAndSet(current, next))
            // For a state with generation 2 and count 0, which is 2 shl 27, the new value
            // 0x10000001 gives count 1, so first is true and generation is 2.
            first = (next and 0x7ffffff) == 1
            generation = (next ushr 27) and 0xf
            (body as MutableObjectList<AwaiterQueue.Awaiter>).add(awaiter)
        }
        if (first && callback != null) {
            try {
                callback()
            } catch (e: Throwable) {
                // Only the first failure is recorded; a later callback failure finds method set
                // and changes nothing.
                synchronized(url!!) {
                    if (method == null) {
                        method = e
                        val awaiters = body as MutableObjectList<AwaiterQueue.Awaiter>
                        for (i in 0 until awaiters.size) {
                            awaiters[i].resumeWithException(e)
                        }
                        awaiters.clear()
                        val state = headers as AtomicInt
                        var current: Int
                        do {
                            current = state.get()
                        } while (!state.compareAndSet(current, ((((current ushr 27) and 0xf) + 1) and 0xf) shl 27))
                    }
                }
            }
        }
        val lock = url!!
        // Cancel removes the awaiter only while the generation still matches. After a flush or
        // failure has advanced it, an old handle does nothing.
        val cancel: () -> Unit = {
            synchronized(lock) {
                if ((((headers as AtomicInt).get() ushr 27) and 0xf) == generation) {
                    (body as MutableObjectList<AwaiterQueue.Awaiter>).remove(awaiter)
                }
            }
        }
        // The returned handle carries the cancel lambda in its values field.
        val handle = WeakCache(10, false)
        handle.values = cancel
        handle.referenceQueue = AtomicInt(0)
        return handle
    }

    /**
     * Swaps the active and spare lists, advances the generation and zeroes the count, then
     * dispatches and clears the old list. Two lists alternate this way without new allocations.
     * Dispatch runs while the lock is held, so other threads calling addAwaiter or cancel wait
     * until every awaiter has been dispatched.
     */
    fun flushAndDispatchAwaiters(dispatch: (AwaiterQueue.Awaiter) -> Unit) {
        synchronized(url!!) {
            val awaiters = body as MutableObjectList<AwaiterQueue.Awaiter>
            body = tags
            tags = awaiters
            val state = headers as AtomicInt
            var current: Int
            do {
                current = state.get()
            } while (!state.compareAndSet(current, ((((current ushr 27) and 0xf) + 1) and 0xf) shl 27))
            for (i in 0 until awaiters.size) {
                dispatch(awaiters[i])
            }
            awaiters.clear()
        }
    }
}
