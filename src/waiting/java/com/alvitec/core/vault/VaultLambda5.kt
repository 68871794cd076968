/*
 * Holds one invokable object whose classId chooses among six unrelated bodies that share four
 * argument slots. Case 0 writes a vault item row through the SQLDelight Android driver and then
 * adds its tags, sites and sources. Case 1 draws an image offset into a rect after the node's
 * content, and case 2 draws a rotating progress arc with an arrow. Case 3 fills a float array with
 * per-character boxes for one paragraph and keeps its write offset and vertical shift in refs that
 * successive calls advance. The last two cases bind four values onto a statement, and callers must
 * set arg0 to arg3 before invoke.
 */
package com.alvitec.core.vault

import androidx.collection.`IntIntPair$$ExternalSyntheticOutline0`
import androidx.compose.animation.FlingCalculator
import androidx.compose.material3.internal.FloatProducer
import androidx.compose.material3.pulltorefresh.PullToRefreshKt
import androidx.compose.runtime.State
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.scrollcapture.RelativeScroller
import androidx.compose.ui.text.ParagraphInfo
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.internal.InlineClassHelperKt
import androidx.tracing.Trace
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.cash.sqldelight.driver.android.AndroidStatement
import com.alvitec.core.db.VaultQueriesLambda1
import com.alvitec.core.db.VaultQueriesLambda31
import kotlin.jvm.internal.Ref
import kotlin.ExceptionsKt
import kotlin.ResultKt

/**
 * Each branch casts arg0 to arg3 to its own types, so if classId and the values placed in the
 * slots disagree, invoke fails with a ClassCastException.
 */
class VaultLambda5(val classId: Int) : (Any?) -> Any? {
    var arg0: Any? = null
    var arg1: Any? = null
    var arg2: Any? = null
    /**
     * arg3 is the only primitive slot: a timestamp in case 0, a size in case 1, a color in case 2,
     * a packed TextRange in case 3, and a Long to bind in cases 4 and 5.
     */
    var arg3: Long = 0

    override fun invoke(input: Any?): Any? {
        when (classId) {
            0 ->
                return run {
                    val vault = arg0 as Vault
                    val sealed = arg1 as Vault.Sealed
                    val draft = arg2 as Draft
                    val now = arg3
                    val q = vault.q
                    val id = sealed.id
                    val kind = draft.kind
                    val secrets = draft.secrets
                    // A missing or non-positive creation time falls back to now.
                    val created = draft.created?.takeIf { it > 0 } ?: now
                    val driver = q.driver as AndroidSqliteDriver
                    // The binder's arg0 to arg18 fill the nineteen placeholders of the INSERT in
                    // column order, from id through used, and deleted_at is written as a literal
                    // NULL, so a row inserted here never starts with deleted_at set.
                    val binder = VaultQueriesLambda31()
                    binder.arg0 = id
                    binder.arg1 = kind.key
                    // Title and username are stored trimmed, so "  Mail " becomes "Mail".
                    binder.arg2 = draft.title.trim()
                    binder.arg3 = draft.username.trim()
                    binder.arg4 = BwCrypto.hint(kind, secrets)
                    // A blank group or service becomes null, so an empty or all-space value is
                    // stored as SQL NULL rather than as an empty string.
                    binder.arg5 = draft.group?.ifBlank { null }
                    binder.arg6 = draft.service?.ifBlank { null }
                    // Only fields not marked hidden are encoded with Vault.fieldList into the
                    // fields column as JSON.
                    binder.arg7 = Vault.json.encodeToString(Vault.fieldList,
                        draft.fields.filterNot { it.hidden })
                    binder.arg8 = BwCrypto.joined(BwCrypto.holds(secrets))
                    binder.arg9 = Handles.held(secrets).joinToString(",")
                    binder.arg10 = draft.signInWith
                    binder.arg11 = sealed.passwordTag
                    binder.arg12 = sealed.totpTag
                    binder.arg13 = Vault.since(secrets, draft.passwordSince)
                    binder.arg14 = sealed.sealedKey
                    binder.arg15 = sealed.payload
                    binder.arg16 = created
                    // updated and used both start at the same now value that serves as the write
                    // time.
                    binder.arg17 = now
                    binder.arg18 = now
                    driver.execute(-925247097,
                        "INSERT INTO vault_item(id, kind, title, username, hint, group_name, service, fields, holds, parts, sign_in_with, password_tag, totp_tag, password_since, sealed_key, payload, created, updated, used, deleted_at)\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)",
                        binder)
                    // notifyQueries comes after execute, so it runs only if the insert did not
                    // throw.
                    q.notifyQueries(-925247097, VaultQueriesLambda1(10))
                    // Tags are deduplicated first, so a draft listing the same tag twice leads to
                    // one addTag call for it; sites and sources are passed through as given, one
                    // call each, all with the item's id.
                    for (tag in draft.tags.distinct()) vault.q.addTag(id, tag)
                    for (site in draft.sites)
                        // The verified flag is stored as 1 or 0.
                        vault.q.addSite(if (site.verified) 1L else 0L, sealed.id, site.site, site.url)
                    for (source in draft.sources) vault.q.addSource(source, id)
                    Unit
                }
            1 ->
                return run {
                    val rect = arg0 as Rect
                    val image = arg1 as Ref.ObjectRef<*>
                    val size = arg3
                    val filter = arg2 as BlendModeColorFilter
                    val scope = input as LayoutNodeDrawScope
                    // Content is drawn first so that the image lands on top of it.
                    scope.drawContent()
                    val left = rect.left
                    val top = rect.top
                    val canvasDrawScope = scope.canvasDrawScope
                    // Draw the image shifted to the rect's top-left corner, then undo the shift.
                    (canvasDrawScope.drawContext.mSpanFactory as DrawResult).translate(left, top)
                    // The reverse translate sits in finally, so a throwing drawImage cannot leave
                    // later drawing shifted by (left, top).
                    try {
                        DrawScope.`drawImage_AZ2fEMs$default`(scope, image.element as AndroidImageBitmap, size, 0L, 0.0f,
                            filter, 0, 890)
                    } finally {
                        (canvasDrawScope.drawContext.mSpanFactory as DrawResult).translate(-left, -top)
                    }
                    Unit
                }
            2 ->
                return run {
                    val progress = arg0 as FloatProducer
                    val alphaState = arg1 as State<*>
                    val color = arg3
                    val path = arg2 as AndroidPath
                    val drawScope = input as DrawScope
                    val value = progress.invoke()
                    // adjusted maps progress 0.4..1 onto 0..1 and is 0 below 0.4; values above 1
                    // are capped at 1 first, and for a value of 0.7 it is (0.7 - 0.4) * 5 / 3 =
                    // 0.5.
                    val adjusted = Math.max(Math.min(1.0f, value) - 0.4f, 0.0f) * 5.0f / 3.0f
                    // overshoot is how far |value| passes 1, held to 0..2: it is 0 for 0.7 and 0.5
                    // for 1.5.
                    val overshoot = Trace.coerceIn(Math.abs(value) - 1.0f, 0.0f, 2.0f)
                    // For a value of 0.7, rotation = (0.4 * 0.5 - 0.25 + 0) * 0.5 = -0.025, so
                    // startAngle is -9 degrees and endAngle is (0.8 * 0.5 - 0.025) * 360 = 135, a
                    // sweep of 144 degrees; the o - o²/4 term keeps turning the arc once progress
                    // passes 1.
                    val rotation = (0.4f * adjusted + -0.25f +
                            (overshoot - Math.pow(overshoot.toDouble(), 2.0).toFloat() / 4.0f)) * 0.5f
                    val startAngle = rotation * 360.0f
                    val endAngle = (0.8f * adjusted + rotation) * 360.0f
                    val scale = Math.min(1.0f, adjusted)
                    // endAngle and scale travel to drawArrow inside arrowValues.
                    val arrowValues = FlingCalculator()
                    arrowValues.friction = endAngle
                    arrowValues.magicPhysicalCoefficient = scale
                    // alphaState must hold a Number, and its float value is the alpha for both the
                    // arc and the arrow.
                    val alpha = (alphaState.value as Number).toFloat()
                    val center = drawScope.getCenter_F1C5BW0()
                    val drawContext = drawScope.getDrawContext()
                    val previousSize = drawContext.getSize_NH_jbRc()
                    // The canvas is saved before rotating around the center, and the finally block
                    // runs with the saved size whether or not drawing throws.
                    drawContext.getCanvas().save()
                    try {
                        (drawContext.mSpanFactory as DrawResult).rotate_Uv8p0NA(rotation, center)
                        // The arc's bounds come from the 5.5dp radius plus half the 2.5dp stroke
                        // width, taken around the center of the drawing size.
                        val arcRadius = drawScope.toPx_0680j_4(5.5f)
                        val arcBounds = ExceptionsKt.Rect_3MmeM6k(drawScope.toPx_0680j_4(2.5f) / 2.0f + arcRadius,
                            ResultKt.getCenter_uvyYCjk(drawScope.getSize_NH_jbRc()))
                        // The sweep passed is endAngle minus startAngle, not the end angle itself.
                        DrawScope.`drawArc_yD3GUKo$default`(drawScope, color, startAngle, endAngle - startAngle,
                            arcBounds.getTopLeft_F1C5BW0(), arcBounds.getSize_NH_jbRc(), alpha,
                            Stroke(drawScope.toPx_0680j_4(2.5f), 0.0f, 0, 0, 26), 768)
                        PullToRefreshKt.drawArrow_uDrxG_w(drawScope, path, arcBounds, color, alpha, arrowValues)
                    } finally {
                        `IntIntPair$$ExternalSyntheticOutline0`.m(drawContext, previousSize)
                    }
                    Unit
                }
            3 -> {
                return run {
                    // selection is a packed TextRange in whole-text offsets; array, target and
                    // lineStartedAt are shared between calls, so each paragraph appends its boxes
                    // after the previous one's.
                    val selection = arg3
                    val array = arg0 as FloatArray
                    val target = arg1 as Ref.IntRef
                    val lineStartedAt = arg2 as Ref.FloatRef
                    val paragraphInfo = input as ParagraphInfo
                    val paragraphStart = paragraphInfo.startIndex
                    val paragraph = paragraphInfo.paragraph
                    val paragraphEnd = paragraphInfo.endIndex

                    // The selection is clamped to this paragraph, taking the larger start and the
                    // smaller end: a paragraph spanning 10..30 with a selection of 5..20 gives
                    // 10..20, which toLocalIndex turns into the local range 0..10.
                    val start = if (paragraphStart > TextRange.getMin_impl(selection)) paragraphInfo.startIndex
                    else TextRange.getMin_impl(selection)
                    val end = if (paragraphEnd >= TextRange.getMax_impl(selection)) TextRange.getMax_impl(selection)
                    else paragraphEnd
                    val lineRange = Trace.TextRange(paragraphInfo.toLocalIndex(start), paragraphInfo.toLocalIndex(end))

                    var offset = target.element
                    val textLayout = paragraph.layout
                    val firstCharIndex = TextRange.getMin_impl(lineRange)
                    val lastCharIndex = TextRange.getMax_impl(lineRange)
                    val layout = textLayout.layout
                    val itCount = layout.text.length
                    // Each of these checks throws an IllegalArgumentException before any slot of
                    // array is written.
                    if (firstCharIndex < 0) {
                        InlineClassHelperKt.throwIllegalArgumentException("startOffset must be > 0")
                    }
                    if (firstCharIndex >= itCount) {
                        InlineClassHelperKt.throwIllegalArgumentException("startOffset must be less than text length")
                    }
                    if (lastCharIndex <= firstCharIndex) {
                        InlineClassHelperKt.throwIllegalArgumentException("endOffset must be greater than startOffset")
                    }
                    if (lastCharIndex > itCount) {
                        InlineClassHelperKt.throwIllegalArgumentException("endOffset must be smaller or equal to text length")
                    }
                    // Each character needs four floats, so a 10-character range needs 40 slots
                    // from the current offset onward.
                    val minArraySize = (lastCharIndex - firstCharIndex) * 4
                    if (array.size - offset < minArraySize) {
                        InlineClassHelperKt.throwIllegalArgumentException("array.size - arrayStart must be greater or equal than (endOffset - startOffset) * 4")
                    }

                    var line = textLayout.getLineForOffset(firstCharIndex)
                    // lastCharIndex is exclusive, so the last line is looked up from lastCharIndex
                    // - 1.
                    val lastLine = textLayout.getLineForOffset(lastCharIndex - 1)

                    // positions is built over textLayout and supplies the horizontal edges for
                    // character offsets.
                    val positions = RelativeScroller()
                    positions.scrollBy = textLayout
                    positions.viewportSize = -1

                    // Four floats per character: left, top, right, bottom.
                    if (line <= lastLine) {
                        while (true) {
                            val lineStartIdx = layout.getLineStart(line)
                            val lineEndIdx = textLayout.getLineEnd(line)
                            // Each line covers only the part of the range that falls inside it,
                            // clamped by the max and min.
                            var charIndex = Math.max(firstCharIndex, lineStartIdx)
                            val lineEnd = Math.min(lastCharIndex, lineEndIdx)
                            val lineTopFloat = textLayout.getLineTop(line)
                            val lineBottomFloat = textLayout.getLineBottom(line)
                            // A paragraph direction of 1 is Android's left-to-right value.
                            val isLtrParagraph = layout.getParagraphDirection(line) == 1

                            while (charIndex < lineEnd) {
                                val isRtlChar = layout.isRtlCharAt(charIndex)
                                val left: Float
                                val right: Float
                                // In a left-to-right run the edge at charIndex is the left side
                                // and the edge at charIndex + 1 is the right side; for a
                                // right-to-left character they swap, and the last flag is true
                                // exactly when the character's direction matches the paragraph's.
                                if (isLtrParagraph && !isRtlChar) {
                                    left = positions.get(charIndex, false, false, true)
                                    right = positions.get(charIndex + 1, true, true, true)
                                } else if (isLtrParagraph && isRtlChar) {
                                    right = positions.get(charIndex, false, false, false)
                                    left = positions.get(charIndex + 1, true, true, false)
                                } else if (!isLtrParagraph && isRtlChar) {
                                    right = positions.get(charIndex, false, false, true)
                                    left = positions.get(charIndex + 1, true, true, true)
                                } else {
                                    left = positions.get(charIndex, false, false, false)
                                    right = positions.get(charIndex + 1, true, true, false)
                                }

                                // Boxes are written in layout coordinates with this line's top and
                                // bottom, and the pass below moves them by the shared vertical
                                // offset.
                                array[offset] = left
                                array[offset + 1] = lineTopFloat
                                array[offset + 2] = right
                                array[offset + 3] = lineBottomFloat
                                offset += 4
                                charIndex++
                            }
                            // The check on lastLine comes after filling, so the last line is
                            // processed before the loop breaks.
                            if (line == lastLine) {
                                break
                            }
                            line++
                        }
                    }

                    // Shift the top and bottom of every written box by the paragraph's vertical offset.
                    val rangeStartInt = target.element
                    // arrayEndPos lies the range length times four past the starting offset: a
                    // 10-character range that starts at slot 40 ends at 80.
                    val arrayEndPos = TextRange.getLength_impl(lineRange) * 4 + rangeStartInt
                    var j = target.element
                    while (j < arrayEndPos) {
                        val topIndex = j + 1
                        val topValue = array[topIndex]
                        // With lineStartedAt at 120 and a box top of 4, the stored top becomes
                        // 124, and the bottom gets the same shift.
                        val shift = lineStartedAt.element
                        array[topIndex] = topValue + shift
                        array[j + 3] += shift
                        j += 4
                    }

                    // Advancing target and lineStartedAt lets the next paragraph's call append its
                    // boxes below this one without overwriting them.
                    target.element = arrayEndPos
                    lineStartedAt.element += paragraph.height

                    Unit
                }
            }
            4 ->
                return run {
                    val url = arg0 as String
                    val id = arg1 as ByteArray
                    val iv = arg2 as ByteArray
                    val now = arg3
                    // Binding indices 0 to 3 must match the placeholder order of the SQL run with
                    // this binder: here url, the two byte arrays, then now.
                    val statement = input as AndroidStatement
                    statement.bindString(0, url)
                    statement.bindBytes(1, id)
                    statement.bindBytes(2, iv)
                    statement.bindLong(3, now)
                    Unit
                }
            else ->
                return run {
                    val url = arg0 as String
                    val iv = arg1 as String
                    val id = arg3
                    val title = arg2 as ByteArray
                    // This variant binds the two strings, then the Long from arg3, then the byte
                    // array from arg2, in placeholder order 0 to 3.
                    val statement = input as AndroidStatement
                    statement.bindString(0, url)
                    statement.bindString(1, iv)
                    statement.bindLong(2, id)
                    statement.bindBytes(3, title)
                    Unit
                }
        }
    }
}
