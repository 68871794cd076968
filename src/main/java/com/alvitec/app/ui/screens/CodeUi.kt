/*
 * Holds a code string with two ints, compared and hashed over all three, so a change to
 * secondsLeft alone gives an unequal value.
 */
package com.alvitec.app.ui.screens

/** A 2-step code with the whole seconds left in its period and the period's length. */
data class CodeUi(val code: String, val secondsLeft: Int, val period: Int)
