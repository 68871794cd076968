/*
 * One form of a page as the security check sees it: where it posts and its field names.
 */
package com.alvitec.core.browser

import kotlinx.serialization.Serializable

/** A form's action address and the names of its fields. */
@Serializable
data class FormInfo(val action: String? = null, val fields: List<String> = emptyList())
