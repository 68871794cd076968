/*
 * Serializable verdict and reason strings, both mutable, handled through kotlinx.serialization.
 */
package com.alvitec.core.security

import kotlinx.serialization.Serializable

@Serializable
internal data class SecurityOutput(var verdict: String, var reason: String)
