package com.alvitec.core.request

/**
 * One retrieved document: enough to cite it and to see the passage it answered from.
 * @param ref The citation reference of the document.
 * @param title The human-readable name of the source.
 * @param meta When and where the source is.
 * @param lead The passage.
 * @param words The matched document text.
 * @param at The source time, zero where none was given.
 * @param url The document's address, or `null` where there is none.
 */
public data class Doc(
    public val ref: String,
    public val title: String,
    public val meta: String,
    public val lead: Lead,
    public val words: String,
    public val at: Long = 0,
    public val url: String? = null,
)
