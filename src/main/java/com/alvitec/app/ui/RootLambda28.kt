/*
 * Zero-argument callbacks that all act on one MutableState. Most branches reset it to null, set it
 * to true or false, or flip a boolean it holds. The others read it as a list, a boolean or layout
 * coordinates and return the result; the lazy-list bodies R8 merged in (ids 1 and 2) stand in
 * RootLambda28Library.kt. The secondary
 * constructor sets state together with classId; with the primary constructor, state must be
 * assigned before invoke, except in branch 3, which checks initialization and returns null.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

class RootLambda28(
    private val classId: Int,
) : Function0<Any?> {
    lateinit var state: MutableState<Any?>

    constructor(state: MutableState<Any?>, classId: Int) : this(classId) {
        this.state = state
    }

    public override fun invoke(): Any? {
        when(classId) {
            0 -> {
                state.value = null
                return Unit
            }
            3 -> {
                // A stored null returns null, and a stored value that is not a List throws
                // ClassCastException.
                return if (this::state.isInitialized) state.value as List<*>? else null
            }
            4 -> {
                // The cast is to a non-null Boolean, so a null or non-Boolean stored value throws
                // here.
                return state.value as Boolean
            }
            5 -> {
                // checkNotNull throws IllegalStateException when no coordinates have been stored;
                // branch 8 returns the null instead.
                val value = state.value as LayoutCoordinates?
                return checkNotNull(value)
            }
            6 -> {
                val value = state.value as LayoutCoordinates?
                return checkNotNull(value)
            }
            7 -> {
                val value = state.value as LayoutCoordinates?
                return checkNotNull(value)
            }
            8 -> {
                return state.value as LayoutCoordinates?
            }
            9 -> {
                state.value = null
                return Unit
            }
            10 -> {
                state.value = null
                return Unit
            }
            11 -> {
                state.value = true
                return Unit
            }
            12 -> {
                state.value = true
                return Unit
            }
            13 -> {
                state.value = false
                return Unit
            }
            14 -> {
                state.value = false
                return Unit
            }
            15 -> {
                state.value = null
                return Unit
            }
            16 -> {
                state.value = true
                return Unit
            }
            17 -> {
                state.value = true
                return Unit
            }
            18 -> {
                state.value = null
                return Unit
            }
            19 -> {
                state.value = true
                return Unit
            }
            20 -> {
                state.value = true
                return Unit
            }
            21 -> {
                state.value = true
                return Unit
            }
            22 -> {
                state.value = true
                return Unit
            }
            23 -> {
                state.value = true
                return Unit
            }
            24 -> {
                state.value = false
                return Unit
            }
            25 -> {
                state.value = null
                return Unit
            }
            26 -> {
                // Flips the value in place, so true becomes false and false becomes true. A null
                // or non-Boolean value throws on the cast.
                state.value = (state.value as Boolean).not()
                return Unit
            }
            27 -> {
                state.value = (state.value as Boolean).not()
                return Unit
            }
            28 -> {
                state.value = (state.value as Boolean).not()
                return Unit
            }
            else -> {
                state.value = (state.value as Boolean).not()
                return Unit
            }
        }
    }
}
