/*
 * Describes the sending device inside the sign-in request body.
 */
package com.alvitec.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class Device(val model: String, val android: String, val appVersion: String)
