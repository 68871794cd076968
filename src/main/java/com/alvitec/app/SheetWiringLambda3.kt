/*
 * Routes the many small two-argument callbacks of the app's sheets, dialogs, rows and browser
 * parts through one class. The integer chosen at construction picks a branch, and each branch
 * casts the captured target and both arguments to the types that branch expects. Most branches are
 * Compose content slots: they get the composer and its changed-flags, then either emit their UI or
 * skip the group. The rest update state, such as scroll tracking, a file-chooser reply, a map
 * entry, a sheet offset and protobuf field decoding. The target must be assigned before the first
 * call.
 */
package com.alvitec.app

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.AbstractComposeView

import com.alvitec.app.browser.PullFrame
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.SiteIcon
import com.alvitec.app.ui.kit.Chevron
import com.alvitec.app.ui.kit.AnswerBody
import com.alvitec.app.ui.kit.lowered
import com.alvitec.app.ui.kit.Opens
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.Lead
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.kit.LineSlot
import com.alvitec.app.ui.kit.Whens
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.app.ui.screens.AppChipUi
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.app.ui.screens.CodeRowUi
import com.alvitec.app.ui.screens.EditField
import com.alvitec.app.ui.screens.FieldUi
import com.alvitec.app.ui.screens.LanguageUi
import com.alvitec.app.ui.screens.PasswordEditState
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.kit.SiteOrKey
import com.alvitec.app.ui.screens.PurposeRowState
import com.alvitec.app.ui.screens.SettingsState
import com.alvitec.app.ui.screens.SiteUi
import com.alvitec.core.browser.PageDialog
import com.alvitec.core.request.Shown
import com.alvitec.core.system.Proto
import com.alvitec.core.system.Tombstone
import com.alvitec.core.translate.Wish
import com.alvitec.core.vault.AfterItem
import com.alvitec.core.vault.ItemRef
import com.alvitec.core.vault.RoundChip

import kotlin.jvm.internal.Ref


/** The name the screens' lowered code gives [SheetWiringCallbacks]. */
typealias SheetWiringLambda3 = SheetWiringCallbacks

/**
 * Shared two-argument callback: [classId] selects which callback runs, [target] holds the value it captured.
 */
class SheetWiringCallbacks(private val classId: Int) : (Any?, Any?) -> Unit {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. A target
     * whose type does not match the branch's cast throws ClassCastException on invoke.
     */
    lateinit var target: Any

    /** [target] under the name the screens' lowered chips give it (a chip's [AppChipUi]). */
    var ui: Any
        get() = target
        set(value) { target = value }
    override fun invoke(first: Any?, second: Any?) {
        when (classId) {
        // Passes the first argument, the second wrapped as a one-element list, and the current
        // wall-clock time in milliseconds to ledTo.
        0 -> { ((target as Parts).url as Wiring).pages.ledTo(first as String, listOf(second as String), System.currentTimeMillis()) }
        // Re-invokes the dialog's content with the given composer, passing updateChangedFlags(1)
        // as the changed mask rather than the incoming second argument.
        1 -> { lowered(first as GapComposer, updateChangedFlags(1)) { (target as AbstractComposeView).Content() } }
        2 -> { lowered(first as GapComposer, updateChangedFlags(1)) { (target as AbstractComposeView).Content() } }
        3 -> { (target as PullFrame).run {
            // The second argument is the new scroll position and the first identifies which source
            // produced it.
            val g = second as Int
            // Only report a delta when the same source scrolls again
            val dy = if (first as Int == source) g - last else 0
            // Both fields are updated on every call, so a source switch costs one event with dy 0
            // and the next event from that source yields a delta.
            source = first; last = g
            val now = SystemClock.uptimeMillis()
            // A scroll counts as user-driven while touching, or within 400 ms of the last reported
            // nonzero position.
            val up = touching || now - moved < 400
            // Example: with source 5 and last 100, a call of (5, 130) gives dy 30, and if
            // touching, onScroll(130, 30, push) runs and moved is stamped. A return to position 0
            // is reported even when not user-driven, with push 0, and it does not restamp moved.
            if (dy != 0 && (up || g == 0)) { if (g != 0) moved = now; onScroll?.invoke(g, dy, if (up) push else 0) }
        } }
        // parseResult turns the chooser activity's result code and intent into URIs, or null when
        // cancelled, and the result is handed straight to the page's pending callback.
        4 -> { (target as ValueCallback<Array<Uri>?>).onReceiveValue(WebChromeClient.FileChooserParams.parseResult(first as Int, second as Intent?)) }
        5 -> { val dialog = target as PageDialog; val it = first as GapComposer; val i = second as Int
        // The body runs unless the composer decides it may skip, based on the low bit and whether
        // the low two bits equal 2. A skip jumps to the group end so the slot tree stays balanced.
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        Text(
                    text = dialog.message
                ) } else { it.skipToGroupEnd() } }
        // Stores the second string under the first, replacing any earlier value for the same key.
        6 -> { (target as SnapshotStateMap<String, String>)[first as String] = second as String }
        7 -> { val w = target as Wish; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        Text(
                    text = "Since " + Whens.label(w.at),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                ) } else { it.skipToGroupEnd() } }
        8 -> { Chevron(target as Opens, first as GapComposer, updateChangedFlags(1)) }
        9 -> { val row = target as RowUi; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        Lead(row.lead, it, 0)
                } else { it.skipToGroupEnd() } }
        10 -> { Lead(target as LeadUi, first as GapComposer, updateChangedFlags(1)) }
        // Writes the float directly into the sheet state's shift.
        11 -> { (target as ShellSheetState).shift = first as Float }
        12 -> { val p = target as Shown; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        // Assumes the shown value is an Answer, because any other Shown subtype fails the cast
        // here.
        AnswerBody((p as Shown.Answer).text, null, it, 0)
            } else { it.skipToGroupEnd() } }
        13 -> { val chip = target as RoundChip; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        Text(
                    text = if (chip.pending && chip.count > 0) "${chip.round.title} ${chip.count}" else chip.round.title
                ) } else { it.skipToGroupEnd() } }
        14 -> { val d = target as AfterItem; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        SiteOrKey(d.item, it, 0)
        } else { it.skipToGroupEnd() } }
        // Like branch 8, this calls the composable directly with updateChangedFlags(1) instead of
        // checking skip flags itself.
        15 -> { SiteOrKey(target as ItemRef, first as GapComposer, updateChangedFlags(1)) }
        16 -> { val f = target as EditField; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        Text(
                        text = f.label
                    ) } else { it.skipToGroupEnd() } }
        17 -> { val p = target as AppChipUi; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        Text(
                            text = p.name
                        ) } else { it.skipToGroupEnd() } }
        18 -> { val e = target as PasswordEditState; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        LineSlot(e.line, null, null, null, it, 0, 14)
        } else { it.skipToGroupEnd() } }
        19 -> { val r = target as AfterImportRow; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        // Danger rows tint their icon with the theme's error colour, and other rows use primary.
        LeadIcon(
                    r.icon,
                    if (r.danger) MaterialTheme.colorScheme.error
                           else MaterialTheme.colorScheme.primary
                )
                } else { it.skipToGroupEnd() } }
        20 -> { val f = target as FieldUi; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        LeadIcon(f.icon)
        } else { it.skipToGroupEnd() } }
        21 -> { val p = target as SiteUi; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        // A site without an app gets its site mark. An app with an icon gets a 28 dp image, and an
        // app without one falls back to the "apps" lead icon.
        if (p.app == null) SiteIcon(p.site, 28.dp)
                        else if (p.icon != null) Image(
                            p.icon, null, Modifier.size(28.dp)
                        )
                        else LeadIcon("apps")
                } else { it.skipToGroupEnd() } }
        22 -> { val p = target as CodeRowUi; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        Lead(p.lead, it, 0)
                } else { it.skipToGroupEnd() } }
        23 -> { val e = target as PasswordsState; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        LineSlot(e.line, null, null, null, it, 0, 14)
        } else { it.skipToGroupEnd() } }
        24 -> { val w = target as AppRowState; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        // Shows the app's own 32 dp icon when present, otherwise the "apps" lead icon.
        w.icon?.let {
                    Image(
                        it, null, Modifier.size(32.dp)
                    )
                } ?: LeadIcon("apps")
                } else { it.skipToGroupEnd() } }
        25 -> { val pp = target as PurposeRowState; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        LeadIcon(pp.icon)
        } else { it.skipToGroupEnd() } }
        26 -> { val st = target as SettingsState; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) { 
        LineSlot(st.line, null, null, null, it, 0, 14)
        } else { it.skipToGroupEnd() } }
        27 -> { val p = target as LanguageUi; val it = first as GapComposer; val i = second as Int
        if (it.shouldExecute(i and 0x3 != 0x2, i and 1)) lowered(it, i) { 
        Row(verticalAlignment = Alignment.CenterVertically) {
                    // A missing flag still yields an empty 30 dp-wide text, so the language names
                    // stay aligned whether or not a flag exists.
                    Text(
                        text = p.flag ?: "",
                        modifier = Modifier.width(30.dp),
                        style = KitType.Menu.copy(fontSize = 18.sp)
                    )
                    Text(
                        text = p.name,
                        style = KitType.Menu,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1
                    )
                }
                } else { it.skipToGroupEnd() } }
        // Only protobuf field 2 is decoded, as UTF-8 into the shared reference. Other field
        // numbers are ignored, and a repeated field 2 overwrites the earlier value.
        28 -> { val ref = target as Ref.ObjectRef<String?>; if (first as Int == 2) ref.element = (second as Proto.Value).bytes.decodeToString() }
        else -> { val into = target as ArrayList<Tombstone.Frame>; if (first as Int == 4) {
                // Field 4 holds one nested stack frame message
                val f = second as Proto.Value
                // Fields absent from the frame message keep these defaults of 0 or null, so a
                // frame with only a function name still produces an entry.
                var relPc = 0L; var function: String? = null; var offset = 0L; var file: String? = null
                // Fields 1 and 5 are read as varints and fields 4 and 6 as UTF-8 strings. Unknown
                // field numbers fall through, and a repeated number keeps its last value.
                Proto(f.bytes).fields { fn, value -> val v = value as Proto.Value
                    when (fn) { 1 -> relPc = v.varint; 4 -> function = v.bytes.decodeToString()
                        5 -> offset = v.varint; 6 -> file = v.bytes.decodeToString() }
                }
                // Each field-4 occurrence appends one frame, so the list keeps the order in which
                // frames appear in the message.
                into.add(Tombstone.Frame(relPc, function, offset, file))
            } }
        }
    }
}
