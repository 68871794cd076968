/*
 * The saved items that match a question, described as one text for the answer model.
 */
package com.alvitec.core.custom

/** The matching saved items' descriptions, joined by blank lines. */
data class SavedItems(val text: String)
