/*
 * The library bodies that R8 merged into WiringCallback as kinds 1 to 5: a clickable node's press
 * cancel and a text field's key input (Compose foundation), the text context menu's click and
 * filter (Compose), and Room's invalidation observers. They reach the libraries' private members,
 * so they compile only inside those libraries; this file stays out of the build, as the compiled
 * twins do.
 */
package com.alvitec.app

import android.view.HapticFeedbackConstants
import android.view.KeyCharacterMap
import android.view.KeyEvent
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
import androidx.room.InvalidationTracker
import androidx.room.ObserverWrapper
import kotlin.concurrent.withLock
import kotlinx.coroutines.launch

/** WiringCallback's library kinds, by the same kind numbers. */
internal object WiringCallbackLibrary {
    @Suppress("UNCHECKED_CAST")
    fun <R> invoke(kind: Int, receiver: Any, value: Any?): R =
        when (kind) {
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
            // TextContextMenuBuilderScope: adds a filter
            4 -> {
                // The block is appended, so filters keep the order in which they were added.
                val block = value as (Any?) -> Any?
                (receiver as TextContextMenuBuilderScope).filters.add(block)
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
            else -> throw IllegalArgumentException("kind $kind")
        }
}
