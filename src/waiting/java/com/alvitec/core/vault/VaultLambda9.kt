/*
 * Runs one of several small callbacks chosen by classId, each reading the values captured in f0 to
 * f4 and taking its argument through p1. The cases handle the after-import export file (delete or
 * open), finishing an export-folder pick, attaching a popup window, setting up a legacy text input
 * request, drawing a text cursor, feeding mouse-wheel deltas into smooth scrolling, registering an
 * activity-result launcher, rewriting a sealed vault row, and rebuilding database tables. The
 * constructor taking classId 7 fills the fields itself; with the Int-only constructor the caller
 * must set f0 to f4 before invoke, or the casts fail.
 */
package com.alvitec.core.vault

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.result.ActivityResultRegistry
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic.MouseWheelScrollDelta
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPaint
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.Wiring
import com.alvitec.app.ui.AfterImport
import com.alvitec.app.ui.AfterImport.ExportFile
import com.alvitec.app.ui.writeExport
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.core.db.Vault_item
import com.alvitec.core.system.LocalSchema
import io.ktor.http.URLUtilsKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.FileNotFoundException
import kotlin.jvm.internal.Ref

/**
 * Every field is cast back to the type its case expects, so which value goes in which field must
 * match the case for classId exactly.
 */
class VaultLambda9 : (Any?) -> Any? {
    @JvmField val classId: Int
    @JvmField var f0: Any? = null
    @JvmField var f1: Any? = null
    @JvmField var f2: Any? = null
    @JvmField var f3: Any? = null
    @JvmField var f4: Any? = null

    override operator fun invoke(p1: Any?): Any? {
        when (classId) {
            7 -> {
                val function = f0 as () -> Unit
                val kit = f1 as Wiring
                val context = f2 as Context
                val importState = f3 as MutableState<AfterImport.State>
                val fileGone = f4 as MutableState<LineState?>
                val row = p1 as AfterImportRow
                when {
                    // A row with id "tidy" only runs the captured callback and skips all file
                    // handling below.
                    row.id == "tidy" -> function()
                    else -> {
                        val file = importState.value.file
                        // The shown import state decides between deleting and opening, but the
                        // delete path then rereads the file from kit.afterImport.state, so both
                        // states should agree.
                        if (file != null && file.deletable) {
                            val st = kit.afterImport.state
                            val file = st.value.file
                            // Starts true so that with no stored file the user still sees the
                            // deleted message.
                            var gone = true
                            if (file != null) {
                                // A file that is already missing counts as deleted
                                gone =
                                    runCatching {
                                        // The call's Boolean result becomes gone, and any thrown
                                        // failure other than FileNotFoundException becomes false.
                                        DocumentsContract.deleteDocument(kit.afterImport.context.contentResolver, Uri.parse(file.uri))
                                    }.fold({ it }, { it is FileNotFoundException })
                                // On success the file is cleared from the saved state; on failure
                                // it is saved again with its deletable flag false, so the next tap
                                // takes the open branch instead of retrying the delete.
                                if (gone) kit.afterImport.save(st.value.copy(file = null)) else
                                    kit.afterImport.save(st.value.copy(file = ExportFile(file.uri, file.name, file.place, false)))
                            }
                            fileGone.value =
                                if (gone) LineState("Export file deleted", "delete") else
                                    LineState("Android won't let Leafmark delete it · Show file opens it", "error")
                        } else {
                            var opened = false
                            val shown = kit.afterImport.state.value.file
                            if (shown != null) {
                                val intent =
                                    if (shown.place == "Downloads") {
                                        Intent(
                                            DownloadManager.ACTION_VIEW_DOWNLOADS,
                                        )
                                    } else {
                                        Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(
                                                Uri.parse(shown.uri),
                                                "application/json",
                                            ).addFlags(
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                            )
                                    }
                                opened =
                                    runCatching {
                                        // The new-task flag is added because the context need not
                                        // be an Activity, and starting an activity from a
                                        // non-Activity context needs it. A missing viewer app or
                                        // other failure leaves opened false.
                                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    }.isSuccess
                            }
                            // The error is shown both when no file is stored and when the launch
                            // failed.
                            if (!opened) {
                                fileGone.value =
                                    LineState(
                                        "Couldn't open it · find " +
                                            "${importState.value.file?.name} in the Files app",
                                        "error",
                                    )
                            }
                        }
                    }
                }
                Unit
            }

            6 -> {
                val exportDir = f0 as (Any?) -> Unit
                val scope = f1 as CoroutineScope
                val pendingDest = f2 as MutableState<String?>
                val kit = f3 as Wiring
                val context = f4 as Context
                val uri = p1 as Uri?
                val dest = pendingDest.value
                // The pending destination is cleared before use, so a later result cannot reuse
                // it.
                pendingDest.value = null

                when {
                    // A cancelled picker (null uri) or no pending destination reports null to
                    // exportDir; otherwise the export runs in the coroutine and exportDir gets
                    // Unit only after exportJson returns.
                    uri == null || dest == null -> exportDir(null)
                    else ->
                        scope.launch {
                            exportJson(context, kit, uri, dest)
                            exportDir(Unit)
                        }
                }
                Unit
            }

            5 -> {
                val parentRef = f0 as PopupLayout
                val parentComposition = f1 as () -> Unit
                val currentPopupProperties = f2 as PopupProperties
                val popupId = f4 as String
                val parentLayoutDirection = f3 as LayoutDirection
                val scope = p1 as DisposableEffectScope
                val layout = parentRef
                val window = layout.windowManager

                // The view is added to the window manager before its parameters are updated, and
                // the returned disposable disposes the popup's composition when the effect leaves.
                window.addView(layout, layout.params)

                layout.updateParameters(
                    parentComposition,
                    currentPopupProperties,
                    popupId,
                    parentLayoutDirection,
                )
                return scope.onDispose { layout.disposeComposition() }
            }

            4 -> {
                val state = f0 as TextFieldValue
                val imeAction = f1 as AndroidLegacyPlatformTextInputServiceAdapter
                val noNl = f2 as ImeOptions
                val onEdit = f3 as (Any?) -> Unit
                val imeAct = f4 as (Any?) -> Unit
                val form = p1 as LegacyTextInputMethodRequest
                // The modifier node can be null, and then the text field state, selection manager
                // and view configuration on the request are all set to null.
                val modifier = imeAction.textInputModifierNode
                form.state = state
                form.imeOptions = noNl
                form.onEditCommand = onEdit
                form.onImeActionPerformed = imeAct
                form.legacyTextFieldState = modifier?.legacyTextFieldState
                form.textFieldSelectionManager = modifier?.textFieldSelectionManager
                form.viewConfiguration =
                    modifier?.currentValueOf(
                        LocalViewConfiguration,
                    )
            }

            3 -> {
                val animationState = f0 as CursorAnimationState
                val caretOffset = f1 as OffsetMapping
                val state = f2 as TextFieldValue
                val fieldState = f3 as LegacyTextFieldState
                val cursorBrush = f4 as SolidColor
                val draw = p1 as LayoutNodeDrawScope

                // Content is drawn first so the cursor lies on top of the text.
                draw.drawContent()
                val canvasDrawScope = draw.canvasDrawScope
                val alpha = animationState.cursorAlpha
                // At zero alpha the cursor is in its hidden blink phase and nothing is drawn.
                if (alpha != 0f) {
                    // The selection start is mapped through the offset mapping because the layout
                    // holds transformed text; with no layout yet the cursor rect is empty at the
                    // origin.
                    val idx = caretOffset.originalToTransformed(state.selection.start)
                    val glyphs = fieldState.layoutResult
                    val cursorRect =
                        if (glyphs != null) {
                            glyphs.value.getCursorRect(idx)
                        } else {
                            Rect(0f, 0f, 0f, 0f)
                        }

                    val actualWidth = with(draw) { 2.dp.toPx() }
                    // The stroke is 2dp floored to whole pixels, never below 1. At density 1.5
                    // that is 3px, so half is 1.5.
                    val baseWidth = kotlin.math.floor(actualWidth).coerceAtLeast(1f)
                    val left = cursorRect.left
                    val half = baseWidth / 2f
                    val maxX = draw.size.width - half
                    var x = left + half
                    // x is clamped to [half, width - half] so the whole stroke stays inside the
                    // field; if the field is narrower than the stroke, the second check wins and x
                    // is half.
                    if (x > maxX) x = maxX
                    if (x < half) x = half
                    // Odd stroke widths sit on a half pixel so the line stays crisp
                    val cursorX =
                        if (baseWidth.toInt() % 2 == 1) {
                            // With a 3px stroke and left 10.2, x is 11.7, which gives 11.5; an
                            // even width would round 11.7 to 12.
                            kotlin.math.floor(x) + 0.5f
                        } else {
                            kotlin.math.round(x)
                        }

                    val p0 = Offset(cursorX, cursorRect.top)
                    val p1 = Offset(cursorX, cursorRect.bottom)

                    draw.drawIntoCanvas { canvas ->
                        var paint = canvasDrawScope.strokePaint as AndroidPaint?
                        if (paint == null) {
                            // The paint is made once and kept on canvasDrawScope, so later cursor
                            // draws reuse it.
                            paint = Paint() as AndroidPaint
                            paint.setStyle_k9PVt8s(1)
                            canvasDrawScope.strokePaint = paint
                        }
                        cursorBrush.applyTo(alpha, draw.size, paint)
                        // Each paint property is written only when it differs from the wanted
                        // value, so a reused paint is not reset on every frame.
                        if (paint.internalColorFilter != null) {
                            paint.colorFilter = null
                        }
                        if (paint._blendMode != 3) {
                            paint.setBlendMode_s9anfk8(3)
                        }
                        if (paint.internalPaint.strokeWidth != baseWidth) {
                            paint.strokeWidth = baseWidth
                        }
                        if (paint.internalPaint.strokeMiter != 4f) {
                            paint.internalPaint.strokeMiter = 4f
                        }
                        if (paint.getStrokeCap_KaPHkGw() != 0) {
                            paint.setStrokeCap_BeK7IIE(0)
                        }
                        if (paint.getStrokeJoin_LxFBmk8() != 0) {
                            paint.setStrokeJoin_Ww9F2mQ(0)
                        }
                        if (!paint.internalPaint.isFilterBitmap) {
                            paint.setFilterQuality_vDHp3xo(1)
                        }
                        canvas.drawLine_Wko1d7g(p0, p1, paint)
                    }
                }
            }

            2 -> {
                val direction = f0 as MouseWheelScrollingLogic
                val accumulatedDistance = f1 as Ref.ObjectRef<MouseWheelScrollDelta>
                val expectedDistance = f2 as Ref.FloatRef
                val scrollingLogic = f3 as ScrollingLogic
                val isSmoothEventOngoing = f4 as Ref.BooleanRef
                val consumed = p1 as Float
                // With no delta from the channel the lambda returns false and no shared state
                // changes.
                val sum = MouseWheelScrollingLogic.sumOrNull(direction.channel)
                if (sum != null) {
                    val velocityTracker = direction.velocityTracker
                    val timeMillis = sum.timeMillis
                    val value = sum.value
                    (velocityTracker.values as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value shr 32).toInt()), timeMillis)
                    (velocityTracker.referenceQueue as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value and 0xffffffffL).toInt()), timeMillis)
                    // The running total lives in shared refs so successive calls keep adding to
                    // it.
                    accumulatedDistance.element =
                        accumulatedDistance
                            .element
                            .plus(sum)
                    // The accumulated delta is reversed if needed and reduced to the one axis
                    // being scrolled.
                    expectedDistance.element =
                        scrollingLogic.toSingleAxisDeltaFromAngle_k_4lQ0M(
                            scrollingLogic.reverseIfNeeded_MK_Hz9U(
                                accumulatedDistance.element.value,
                            ),
                        )
                    // Smooth scrolling stays on while the part of the expected distance not yet
                    // consumed is still more than a low delta.
                    isSmoothEventOngoing.element = !isLowScrollingDelta(expectedDistance.element - consumed)
                }

                return sum != null
            }

            1 -> {
                val holder = f0 as ActivityResultLauncherHolder<Any?>
                val registry = f1 as ActivityResultRegistry
                val contract = f2 as URLUtilsKt
                val currentOnResult = f3 as MutableState<(Any?) -> Unit>
                val key = f4 as String
                val scope = p1 as DisposableEffectScope

                // The callback reads currentOnResult on each result, so a newer handler takes
                // effect without registering again under the key; disposal unregisters through the
                // holder.
                holder.launcher = registry.register(key, contract) { currentOnResult.value(it) }
                return scope.onDispose { holder.unregister() }
            }

            0 -> {
                val ref = f0 as Vault
                val loaded = f1 as Secrets
                val res = f2 as Vault_item
                val newBlob = f3 as ByteArray
                val id = f4 as String
                // A password tag is written only when loaded has a password; otherwise that
                // argument is null. The blob is encrypted with loaded before the call, and
                // res.updated is passed on as the stored updated value.
                ref.q.updateSealed(
                    holds(loaded).joined(),
                    Handles.held(loaded).joinToString(","),
                    Kind.of(res.kind)
                        .hint(loaded),
                    loaded.password
                        ?.let {
                            ref.keys.tag(it)
                        },
                    ref.totpTag(
                        loaded.totp,
                    ),
                    Vault.since(loaded, res.password_since),
                    ref.encrypt(newBlob, loaded),
                    res.updated,
                    id,
                )
                // Both pending markers for id are cleared only after the update call returns, so
                // if it throws they stay set.
                ref.q.clearPending(id)
                ref.q.clearGrantPending(id)
            }

            else -> {
                val tables = f0 as LinkedHashSet<String>
                val schemaTables = f1 as Map<String, *>
                val driver = f2 as AndroidSqliteDriver
                val existingTables = f3 as Map<String, *>
                val entriesByTable = f4 as LinkedHashMap<String, List<LocalSchema.Entry>>

                // Drop the tables that exist, then recreate the ones the schema knows
                for (table in tables.filter { existingTables.containsKey(it) }) {
                    driver.execute(null, "DROP TABLE IF EXISTS \"$table\"", 0)
                }
                for (table in tables.filter { schemaTables.containsKey(it) }) {
                    // getValue throws when a schema table has no entry list; statements run in
                    // their order field so that later ones can rely on earlier ones.
                    entriesByTable
                        .getValue(table)
                        .filter { it.table == table }
                        .sortedBy { it.order }
                        .forEach { driver.execute(null, it.sql, 0) }
                }

                // Clear search rows of the rebuilt sources unless the search tables are rebuilt too
                val indexed = tables.mapNotNull { LocalSchema.INDEXED[it] }
                // Search rows are cleared only when search_doc is not itself being rebuilt, the
                // schema has it, and at least one rebuilt table is indexed.
                if ("search_doc" !in tables && schemaTables.containsKey("search_doc") && indexed.isNotEmpty()) {
                    // Sources become a quoted comma list such as 'a', 'b' for the IN clause.
                    val sources = indexed.joinToString { "'$it'" }
                    // search_text rows go first because their subquery finds them through
                    // search_doc rows that the next statement deletes.
                    driver.execute(
                        null,
                        "DELETE FROM search_text WHERE docid IN (SELECT id FROM search_doc WHERE source IN (" +
                            sources + "))",
                        0,
                    )
                    driver.execute(null, "DELETE FROM search_doc WHERE source IN (" + sources + ")", 0)
                }
            }
        }
        // Cases 5, 2 and 1 return early with their own result; every other case ends here and
        // returns Unit.
        return Unit
    }

    /**
     * Builds the after-import row handler with classId 7, storing the captured values in the order
     * that case reads them.
     */
    constructor(
        function: () -> Unit,
        kit: Wiring,
        context: Context,
        importState: MutableState<AfterImport.State>,
        fileGone: MutableState<LineState?>,
    ) {
        classId = 7
        f0 = function
        f1 = kit
        f2 = context
        f3 = importState
        f4 = fileGone
    }

    /**
     * Sets only the case number; f0 to f4 stay null until the caller fills them.
     */
    constructor(classId: Int) {
        this.classId = classId
    }
}

/**
 * Writes the passwords export [json] to the file the user picked at [uri] (case 6); a file that
 * can't be written is left as it was. The export dialog hands in its [wiring] too.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun exportJson(context: Context, wiring: Wiring, uri: Uri, json: String) {
    writeExport(context, uri, json)
}
