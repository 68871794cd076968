/*
 * Plain value of a frame string, numeric id, role and name, equal when all four match.
 */
package com.alvitec.core.browser

data class Target(val frame: String, val id: Int, val role: String, val name: String)
