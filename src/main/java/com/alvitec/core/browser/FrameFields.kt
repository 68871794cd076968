package com.alvitec.core.browser

/** One frame's interactive fields and buttons. */
data class FrameFields(var frame: String, var url: String, var fields: List<Field>, var buttons: List<FieldButton>)
