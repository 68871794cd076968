/*
 * Holds a mutable memory number and text pair that kotlinx.serialization can encode and decode.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

@Serializable
data class Amend(

    var memory: Int,
    var text: String
)
