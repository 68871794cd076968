package com.alvitec.app.ui.kit

/** One trailing glyph on the utility row; [description] names what it does. */
data class LineGlyph(
    val name: String,
    val description: String,
    val state: GlyphState,
    val onClick: () -> Unit,
) {
    // An unstated state is a normal one.
    constructor(name: String, description: String, onClick: () -> Unit) : this(name, description, GlyphState.Normal, onClick)
}
