/*
 * What the fill model is told and what it answers: the page's fields and buttons under short refs
 * (f1, b1...), the handles it may place, and the user's own words; it answers with field-to-handle
 * mappings and, at most, the button that submits.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** The fill model's input; it holds no vault value. */
@Serializable
internal data class FillData(
    val url: String,
    val site: String,
    val purpose: String,
    val fields: List<FillField>,
    val buttons: List<FillButton>,
    val handles: List<FillHandle>,
    val ask: String? = null,
)

/** The fill model's answer: what goes where, and the ref of the submit button if it saw one. */
@Serializable
data class FillOutput(
    val fills: List<FillMapping> = emptyList(),
    val submit: String? = null,
)
