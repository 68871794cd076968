package com.alvitec.core.custom

import kotlinx.serialization.Serializable

/**
 * A picture a page shows: its `url`, its `alt` text, and `near`, the text it sat beside.
 */
@Serializable
data class PictureRef(var url: String, var alt: String, var near: String)
