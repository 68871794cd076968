/*
 * Serializable text piece with an id and group number; all fields stay mutable.
 */
package com.alvitec.core.browser

import kotlinx.serialization.Serializable

@Serializable data class TextSegment(var id: Int, var group: Int, var text: String)
