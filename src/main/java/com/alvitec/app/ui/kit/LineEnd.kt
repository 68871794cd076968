package com.alvitec.app.ui.kit

/** What a [StatusLine]'s single trailing end shows. */
sealed interface LineEnd {
    /** A card's real button. */
    data class Chip(val label: String, val onClick: () -> Unit) : LineEnd

    /** A chip, with an Enter action; [keyboardUp] is whether the keyboard is showing. */
    data class ChipEnter(val label: String, val onChip: () -> Unit, val keyboardUp: Boolean, val onEnter: () -> Unit) : LineEnd

    /** An Enter glyph; [keyboardUp] is whether the keyboard is showing. */
    data class Enter(val keyboardUp: Boolean, val onClick: () -> Unit) : LineEnd

    /** Plain-language age text. */
    data class Age(val text: String) : LineEnd
}
