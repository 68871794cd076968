/*
 * Decoded at sign-in and persisted; its token becomes the bearer header.
 */
package com.alvitec.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class Credential(val token: String, val accountId: String)
