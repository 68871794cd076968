/*
 * Serializable result pairing a found flag with a look string.
 */
package com.alvitec.core.browser

import kotlinx.serialization.Serializable

@Serializable data class Waited(val found: Boolean, val look: String)
