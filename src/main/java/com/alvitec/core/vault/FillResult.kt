/*
 * Outcome of a fill as a sealed choice: either Done, with frame, url, form index and slots, or
 * Refused, with a reason.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.FieldButton

sealed interface FillResult {
    /**
     * Only fields, items, made and said have defaults, so callers may omit them.
     */
    data class Done(
        val frame: String,
        val url: String,
        val form: Int,
        val slots: Set<Slot>,
        val submit: FieldButton?,
        val fields: List<Int> = listOf(),
        val items: Set<String> = emptySet(),
        val made: String? = null,
        val said: List<String> = listOf(),
    ) : FillResult

    data class Refused(
        val reason: String,
    ) : FillResult
}
