/*
 * Serializable pair of a title and a text, both mutable after construction.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

@Serializable
data class WrittenOn(var title: String, var text: String)
