/*
 * Holds a code string paired with a Device as one serializable request.
 */
package com.alvitec.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRequest(var code: String, var device: Device)
