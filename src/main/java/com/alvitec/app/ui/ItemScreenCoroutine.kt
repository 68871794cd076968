/*
 * Sends go a value chosen by classId: the string "list" for 0, otherwise a LineState tagged
 * "error".
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.kit.LineState

internal class ItemScreenCoroutine(private val classId: Int, private val go: (Any) -> Unit) {
    fun start() {
        when (classId) {
            0 -> go("list")
            else -> go(LineState("Lost when the screen lock was removed", "error"))
        }
    }
}
