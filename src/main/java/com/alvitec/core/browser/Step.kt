package com.alvitec.core.browser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * What the model may do on a page. Steps address page elements by ref; the
 * kind of step is carried in the `do` field.
 */
@Serializable
@JsonClassDiscriminator("do")
sealed interface Step {
    /** Tap the element with the given ref. */
    @Serializable
    @SerialName("tap")
    data class Tap(var ref: String) : Step

    /** Fill the text field with the given ref. */
    @Serializable
    @SerialName("type")
    data class Type(var ref: String, var text: String) : Step

    /** `{ref: e12, option: "U.S. dollar (USD)"}` — pick an option. */
    @Serializable
    @SerialName("select")
    data class Select(var ref: String, var option: String) : Step

    /** Raw key press (`Enter`, `ArrowDown`, …). */
    @Serializable
    @SerialName("press")
    data class Press(var key: String) : Step

    /** Page-wide scroll, down or up. */
    @Serializable
    @SerialName("scroll")
    data class ScrollPage(var down: Boolean) : Step

    /** Step back one entry. */
    @Serializable
    @SerialName("back")
    data object Back : Step

    /** Answer the pending dialog, accepting or not, with optional text. */
    @Serializable
    @SerialName("dialog")
    data class Answer(var accept: Boolean, var text: String? = null) : Step
}
