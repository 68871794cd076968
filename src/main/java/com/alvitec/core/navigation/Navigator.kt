/*
 * Keeps navigation state in a Compose MutableState and changes it only by replacing it with
 * copies: go pushes a destination, back pops one and prunes stale page entries, and reveal shows
 * the browser tab for the new top through the ports.
 */
package com.alvitec.core.navigation

import androidx.compose.runtime.MutableState

/** Navigation stack and transitions. */
class Navigator(
    val ports: NavPorts,
    val cell: MutableState<NavState>,
) {

    var state: NavState
        get() = cell.value
        set(s) { cell.value = s }

    val top: At? get() = state.stack.lastOrNull()

    /** Push onto back-stack; moving an existing entry to the top avoids duplicates. Keeps the last 8. */
    fun go(d: At) {
        val without = state.stack.filter { it != d }
        // Example: with [A, B, C], go(B) gives [A, C, B], and a ninth distinct entry drops the
        // oldest.
        val nextStack = (without + d).takeLast(8)
        state = state.copy(stack = nextStack, passwords = null)
    }

    fun setPasswords(s: String?) { state = state.copy(passwords = s) }

    fun showItem(id: String, fromCompletion: Boolean) {
        // itemBack is true only when the item is opened outside completion while no passwords view
        // is set.
        val itemBack = !fromCompletion && state.passwords == null
        val pass = if (fromCompletion) "list" else "item:$id"
        val next = state.copy(passwords = pass, itemBack = itemBack)
        state = next
    }

    fun back(): Boolean {
        // Drop top; skip page entries without a tab. Closing a tab takes its entry off the stack.
        val trimmed = state.stack.dropLast(1)
            .filter { d -> d.screen != Screen.Page || d.key != null && ports.open(d) }
        state = state.copy(stack = trimmed)
        reveal()
        // Returns false once the stack is empty, meaning there is nowhere left to go back to.
        return trimmed.isNotEmpty()
    }

    /** Surface the browser tab for the current top. */
    fun reveal() {
        val d = top ?: return
        if (d.screen != Screen.Page) return
        if (d.key == null) return
        ports.reveal(d)
    }

}
