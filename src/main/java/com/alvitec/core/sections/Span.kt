/*
 * One run of text with its link target and bold and italic flags.
 */
package com.alvitec.core.sections

data class Span(
    val text: String,
    val url: String?,
    val bold: Boolean,
    val italic: Boolean,
)
