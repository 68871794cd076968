/*
 * What the ask sheet was opened over: a browser tab, a written page, or nothing, and whether that
 * place is private.
 */
package com.alvitec.core.shell

/**
 * The place under the sheet. [tab] is the id of the browser tab shown, with its [url] and [title];
 * [written] is the id of the written page shown. Both are null over the bare shell.
 */
data class Over(
    val tab: String? = null,
    val url: String? = null,
    val title: String? = null,
    val written: String? = null,
    val isPrivate: Boolean = false,
)
