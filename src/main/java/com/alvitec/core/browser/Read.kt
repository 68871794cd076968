/*
 * Serializable result of a read: the text plus a nullable next value.
 */
package com.alvitec.core.browser

import kotlinx.serialization.Serializable

@Serializable data class Read(val text: String, val next: Int?)
