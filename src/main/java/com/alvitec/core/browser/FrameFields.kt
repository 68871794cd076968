package com.alvitec.core.browser

/** One frame's interactive fields and buttons. */
internal data class FrameFields(var frame: String, var url: String, var fields: List<FieldValue>, var buttons: List<FieldButton>)
