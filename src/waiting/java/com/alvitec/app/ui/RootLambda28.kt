/*
 * Zero-argument callbacks that all act on one MutableState. Most branches reset it to null, set it
 * to true or false, or flip a boolean it holds. The others read it as a content builder, a
 * provider factory, a list, a boolean or layout coordinates and return the result. The secondary
 * constructor sets state together with classId; with the primary constructor, state must be
 * assigned before invoke, except in branch 3, which checks initialization and returns null.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutCoordinates
import com.alvitec.core.browser.Refs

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
            1 -> {
                // The state holds a content builder. It runs against a new LazyListIntervalContent
                // whose interval list has been set up first, and the filled content is returned.
                val value = state.value as Function1<LazyListIntervalContent, Unit>
                val content = LazyListIntervalContent()
                // fresh interval list with room for 16 intervals
                val refs = Refs(1)
                refs.byElement = MutableVector(arrayOfNulls<IntervalList.Interval<*>>(16))
                content.intervals = refs
                value.invoke(content)
                return content
            }
            2 -> {
                val content = state.value as Function0<LazyListItemProviderImpl>
                // Returns whatever the stored factory produces on this call.
                return content.invoke()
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
