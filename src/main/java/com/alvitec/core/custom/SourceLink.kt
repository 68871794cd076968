package com.alvitec.core.custom

import kotlinx.serialization.Serializable

/** A link to a source: its `title` and its `url`. */
@Serializable
data class SourceLink(var title: String, var url: String)
