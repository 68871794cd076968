/*
 * A serializable record pairing a count with a nullable and a required string.
 */
package com.alvitec.core.browser

import kotlinx.serialization.Serializable

@Serializable
data class Acted(var done: Int, var stopped: String?, var look: String)
