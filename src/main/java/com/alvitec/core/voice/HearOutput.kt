/*
 * Serializable result pairing an optional request with a send flag.
 */
package com.alvitec.core.voice

import kotlinx.serialization.Serializable

@Serializable data class HearOutput(val request: String?, val send: Boolean)
