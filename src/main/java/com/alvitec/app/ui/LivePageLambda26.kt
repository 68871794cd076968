/*
 * Adapts a two-argument callback into a no-argument one. arg0 is lateinit, so invoking before it
 * is assigned throws UninitializedPropertyAccessException.
 */
package com.alvitec.app.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/** Calls [arg0] with `false` and no state; both [classId] values do the same. */
class LivePageLambda26(val classId: Int) : Function0<Any?> {
    lateinit var arg0: Function2<Any?, Any?, Unit>
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                this.arg0.invoke(
                    false,
                    null)
            }
            else -> {
                this.arg0.invoke(false, null)
            }
        }
        return Unit
    }
}
