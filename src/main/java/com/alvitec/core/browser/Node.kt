/*
 * Serializable record of one page node: decoding needs role and name, and any other absent field
 * takes its default of null or false.
 */
package com.alvitec.core.browser

import kotlinx.serialization.Serializable

@Serializable
data class Node(
    val role: String,
    val name: String,
    val id: Int? = null,
    val value: String? = null,
    val secret: Boolean = false,
    val filled: Boolean = false,
    val checked: Boolean? = null,
    val disabled: Boolean = false,
    val level: Int? = null,
    val href: String? = null,
    val layer: Boolean = false,
    val seen: Boolean = false,
    val text: String? = null,
    /** How far down the page the node starts, in CSS pixels. */
    val y: Int = 0,
)
