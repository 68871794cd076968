/*
 * Adapts many single-argument callbacks to one class: each WiringCallback holds a receiver and a
 * kind number, and invoke casts both the argument and the receiver to the types that kind expects,
 * then calls into the receiver. The secondary constructors fix the kind for receivers with only
 * one use here, while Wiring, ShellRequests and the primary constructor let the caller choose it.
 * Most kinds return Unit, kind 11 may return null, kind 2 returns whether the key was handled, and
 * the rest pass on the wrapped call's result. A kind paired with a receiver of another type ends
 * in a ClassCastException at the cast.
 */
package com.alvitec.app

import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.TextFieldKeyInput
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuDropdownProvider
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.core.content.edit
import androidx.room.InvalidationTracker
import androidx.room.ObserverWrapper
import com.alvitec.app.browser.PageBridge
import com.alvitec.app.browser.PagePress
import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.qa.Developer
import com.alvitec.app.system.AppCommands
import com.alvitec.app.trails.WorkFlows
import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.Tab
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Shown
import com.alvitec.core.shell.Place
import com.alvitec.core.system.FeedbackDrafts
import com.alvitec.core.system.SettingId
import com.alvitec.core.system.Settings
import com.alvitec.core.vault.SignInApprovals
import kotlin.concurrent.withLock
import kotlinx.coroutines.launch

/** Function references bound to their receivers, the one to call picked by [kind]. */
internal class WiringCallback<T, R>(
    private val kind: Int,
    private val receiver: Any,
) : (T) -> R {
    /**
     * Wiring's kind is chosen by the caller; kinds 10 and 13 both lead to tasks.title.
     */
    constructor(wiring: Wiring, kind: Int) : this(kind, wiring)
    constructor(commands: AppCommands) : this(0, commands)
    constructor(flows: WorkFlows) : this(11, flows)
    /**
     * Kinds 9 and 25 both show an item, and kind 8 opens a setting.
     */
    constructor(requests: ShellRequests, kind: Int) : this(kind, requests)
    constructor(tab: Tab) : this(26, tab)
    constructor(drafts: FeedbackDrafts) : this(7, drafts)
    /**
     * A Settings receiver given here always gets kind 27, the band-tab switch; the translation
     * branch is reached only through the primary constructor with a kind that no branch names.
     */
    constructor(settings: Settings) : this(27, settings)

    /**
     * R is erased, so the casts to R aren't checked here; a caller's R must match its kind's
     * result, such as Boolean for kind 2 and Unit for most others, or the error appears where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(value: T): R =
        when (kind) {
            // WorkFlows::heardOnProcess, null when nothing on screen takes the words
            11 -> {
                val text = value as String
                val wiring = (receiver as WorkFlows).w
                val drafts = wiring.feedbackDrafts
                val organize = wiring.organize
                // The words go to whichever process is on screen: Feedback appends them to the
                // current draft and Organize asks the current organize pick; any other place
                // returns null, so the caller learns that nothing took them.
                when (receiver.processOnScreen.value) {
                    Place.Feedback -> {
                        // No current draft also returns null, even though the place matched.
                        val sayId = drafts.current() ?: return null as R
                        // Blank speech is dropped but still returns Unit; the piece holds the
                        // trimmed text twice, so " hi " becomes "spoken: hi" and "hi".
                        if (text.isNotBlank()) drafts.add(sayId, FeedbackDrafts.Piece("spoken: " + text.trim(), text.trim()))
                    }
                    Place.Organize -> {
                        val pick = organize.current() ?: return null as R
                        // This text goes on untrimmed, and blank text isn't filtered here.
                        organize.ask(pick, text)
                    }
                    else -> return null as R
                }
                // Unit rather than null marks the words as taken.
                Unit as R
            }
            // Wiring::workTitle
            13 -> (receiver as Wiring).tasks.title(value as String) as R
            // Wiring::workTitle
            10 -> (receiver as Wiring).tasks.title(value as String) as R
            // PhoneApps.listable
            21 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            20 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            19 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            17 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            18 -> (receiver as PhoneApps).listable(value as String) as R
            // MimeTypeMap.getExtensionFromMimeType
            15 -> (receiver as MimeTypeMap).getExtensionFromMimeType(value as String?) as R
            // MimeTypeMap.getExtensionFromMimeType
            16 -> (receiver as MimeTypeMap).getExtensionFromMimeType(value as String?) as R
            // Ask: starts a question unless one is still being worked on
            24 -> {
                val text = value as String
                // Blank input is ignored, and so is any input while the current shown state is
                // Working, so a second question can't start during the first; a null current value
                // allows a start.
                if (text.isNotBlank() && (receiver as Ask).current.value?.shown !is Shown.Working) {
                    receiver.start(text.trim())
                }
                Unit as R
            }
            // ShellRequests::showItem
            9 -> {
                val id = value as String
                (receiver as ShellRequests).showItem(id)
                Unit as R
            }
            // ShellRequests.showItem
            25 -> {
                val id = value as String
                (receiver as ShellRequests).showItem(id)
                Unit as R
            }
            // TextContextMenuBuilderScope: adds a filter
            4 -> {
                // The block is appended, so filters keep the order in which they were added.
                val block = value as (Any?) -> Any?
                (receiver as TextContextMenuBuilderScope).filters.add(block)
                Unit as R
            }
            // ShellRequests::openSetting
            8 -> {
                val id = value as SettingId
                (receiver as ShellRequests).shows.tryEmit(ShellRequests.Show.Setting(id))
                Unit as R
            }
            // WebViewTab.emit
            22 -> {
                val event = value as EngineEvent
                (receiver as WebViewTab).emit(event)
                Unit as R
            }
            // WebViewTab: a long press on the page, shown as a press sheet
            23 -> {
                (receiver as WebViewTab).pressed(value as PageBridge.Press)
                Unit as R
            }
            // AppCommands::say
            0 -> {
                // Kinds 0 and 12 both call say; the AppCommands constructor always picks 0.
                val phoneApps = value as String
                (receiver as AppCommands).say(phoneApps)
                Unit as R
            }
            // Settings::setBandTabLeft
            27 -> {
                val on = value as Boolean
                (receiver as Settings).put("band_tab", if (on) "left" else null)
                receiver.tabLeft.value = on
                Unit as R
            }
            // Tab::findNext
            26 -> {
                val forward = value as Boolean
                (receiver as Tab).env.live(receiver).view.findNext(forward)
                Unit as R
            }
            // AppCommands.say
            12 -> {
                val phoneApps = value as String
                (receiver as AppCommands).say(phoneApps)
                Unit as R
            }
            // ActivityResultLauncher.launch
            6 -> {
                val intent = value as Intent
                (receiver as ActivityResultLauncher<Intent>).launch(intent)
                Unit as R
            }
            // TextFieldKeyInput: typed text first, else a mapped key command; true when handled
            2 -> {
                val event = value as androidx.compose.ui.input.key.KeyEvent
                val state = receiver as TextFieldKeyInput
                val fullEvent = event.nativeKeyEvent
                val scroll = state.preparedSelectionState
                val changing = state.editable
                // A character is committed only on key-down with a non-control Unicode char; keys
                // with no character report 0, which isISOControl accepts, so arrows and the like
                // take the command path below.
                val fullForm = if (fullEvent.action != KeyEvent.ACTION_DOWN || java.lang.Character.isISOControl(fullEvent.unicodeChar)) {
                    null
                } else {
                    val combiner = state.keyCombiner
                    val unicodeChar = fullEvent.unicodeChar
                    // a dead key is only remembered; the next key is combined with it
                    val codePoint = if ((unicodeChar and KeyCharacterMap.COMBINING_ACCENT) != 0) {
                        // The COMBINING_ACCENT bit marks a dead key; the mask keeps the accent's
                        // code point, which waits in the combiner for the next key.
                        combiner.deadKeyCode = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
                        null
                    } else {
                        val deadKeyCode = combiner.deadKeyCode
                        if (deadKeyCode != null) {
                            combiner.deadKeyCode = null
                            // getDeadChar returns 0 when the accent and the base don't combine,
                            // and then the base char is committed alone; the pending accent is
                            // cleared either way.
                            KeyCharacterMap.getDeadChar(deadKeyCode, unicodeChar).takeIf { it != 0 } ?: unicodeChar
                        } else {
                            unicodeChar
                        }
                    }
                    // The commit holds one code point, so a supplementary character becomes a
                    // surrogate pair; cursor position 1 puts the cursor after the inserted text.
                    codePoint?.let { CommitTextCommand(StringBuilder().appendCodePoint(it).toString(), 1) }
                }
                var handled = false
                if (fullForm != null) {
                    // A read-only field leaves handled false even for a printable key.
                    if (changing) {
                        state.apply(listOf(fullForm))
                        // Clearing cachedX drops the remembered column, so the next vertical move
                        // measures from the new caret.
                        scroll.cachedX = null
                        handled = true
                    }
                } else if (event.type == KeyEventType.KeyDown) {
                    val word = state.keyMapping.map(event)
                    // Commands that edit text are skipped on a read-only field, while moves and
                    // selection changes still run.
                    if (word != null && (!word.editsText || changing)) {
                        // consumed starts true and is replaced by runCommand's result.
                        var consumed = true
                        val run: (TextFieldPreparedSelection) -> Unit = { prepared ->
                            consumed = prepared.runCommand(word, state)
                        }
                        val able = state.value
                        val sequence = state.offsetMapping
                        val map = state.state.layoutResult
                        val toTop = able.annotatedString
                        val near = able.selection
                        val current = map?.value
                        // The prepared selection starts from one snapshot of text, selection,
                        // layout and offset mapping, so the command works against a single
                        // consistent state.
                        val prepared = TextFieldPreparedSelection()
                        prepared.originalText = toTop
                        prepared.originalSelection = near
                        prepared.layoutResult = current
                        prepared.offsetMapping = sequence
                        prepared.state = scroll
                        prepared.selection = near
                        prepared.annotatedString = toTop
                        prepared.currentValue = able
                        prepared.layoutResultProxy = map
                        run(prepared)
                        // The value is replaced with the command's selection when it differs from
                        // the snapshot taken before the command.
                        if (prepared.selection != near || toTop != able.annotatedString) {
                            state.onValueChange(able.copy(annotatedString = toTop, selection = prepared.selection))
                        }
                        // Forcing the next snapshot makes the following edit start a separate undo
                        // step from this command.
                        state.undoManager.forceNextSnapshot = true
                        // runCommand's result is returned, so a mapped command can still decline
                        // the key.
                        handled = consumed
                    }
                }
                handled as R
            }
            // AbstractClickableNode: false cancels the presses in progress
            1 -> {
                val enter = value as Boolean
                val state = receiver as AbstractClickableNode
                val press = state.currentKeyPressInteractions
                // true only sets up indication and the interaction source when they aren't set up
                // yet.
                if (enter) {
                    state.initializeIndicationAndInteractionSourceIfNeeded()
                } else {
                    // Each tracked press, keyed and indirect, gets its Cancel in its own
                    // coroutine; without an interaction source nothing is emitted, but tracking is
                    // still cleared below.
                    if (state.interactionSource != null) {
                        press.forEachValue { press ->
                            state.coroutineScope.launch { state.interactionSource?.emit(PressInteraction.Cancel(press)) }
                        }
                        state.indirectPointerPressInteraction?.let { press ->
                            state.coroutineScope.launch { state.interactionSource?.emit(PressInteraction.Cancel(press)) }
                        }
                    }
                    // Each launched coroutine already holds its own press, so clearing the map
                    // here doesn't change what they emit.
                    press.clear()
                    state.indirectPointerPressInteraction = null
                    state.onCancelKeyInput()
                }
                Unit as R
            }
            // InvalidationTracker: copies the observers under the lock; any observer ends in a NullPointerException
            5 -> {
                value as Set<*>
                val self = receiver as InvalidationTracker
                // Copying the observers under observerMapLock lets the loop run without holding
                // the lock.
                val joins = self.observerMapLock.withLock { self.observerMap.values.toList() }
                for (join in joins) {
                    join as ObserverWrapper
                    throw NullPointerException()
                }
                Unit as R
            }
            // TextContextMenuGestureNode: opens the dropdown context menu at the click
            3 -> {
                val pos = value as Offset
                val tab = receiver as TextContextMenuGestureNode
                // With no dropdown provider in the composition, the click does nothing.
                val type = tab.currentValueOf(LocalTextContextMenuDropdownProvider) ?: return Unit as R
                val data = tab.ClickTextContextMenuDataProvider(pos)
                // The menu opens in the node's coroutine scope, so this returns before it is
                // shown.
                tab.coroutineScope.launch { type.showTextContextMenu(data) }
                Unit as R
            }
            // SignInApprovals: declines the pending approval
            14 -> {
                // complete(false) answers the waiting request as declined; an id with no pending
                // answer is ignored.
                val present = value as String
                (receiver as SignInApprovals).answers[present]?.complete(false)
                Unit as R
            }
            // FeedbackDrafts::gone
            7 -> {
                val id = value as String
                (receiver as FeedbackDrafts).gone(id)
                Unit as R
            }
            // Developer: turns QA mode on or off
            28 -> {
                val state = value as Boolean
                val tab = receiver as Developer
                // The flag is stored under "qa" in prefs and also pushed to qaState, so current
                // observers see it at once.
                tab.prefs.edit { putBoolean("qa", state) }
                tab.qaState.value = state
                Unit as R
            }
            // Settings: translation target, English is stored as none
            else -> {
                // English is stored as null while translateValue still receives "en", so only that
                // code differs between the store and the state.
                val id = value as String
                (receiver as Settings).put("translate_to", id.takeIf { it != "en" })
                receiver.translateValue.value = id
                Unit as R
            }
        }
}
