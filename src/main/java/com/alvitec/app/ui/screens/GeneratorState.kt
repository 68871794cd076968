/*
 * Holds a password string together with its length, symbols and digits settings.
 */
package com.alvitec.app.ui.screens

data class GeneratorState(
    val password: String,
    val length: Int,
    val symbols: Boolean,
    val digits: Boolean,
)
