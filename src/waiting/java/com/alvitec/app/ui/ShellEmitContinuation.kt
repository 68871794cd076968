/*
 * Resumes the shell collector's suspended emit by calling emit again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alvitec.app.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation for the shell collector's suspending emit. */
internal class ShellEmitContinuation(
    private val owner: ShellCollector,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit of label marks this as a resumption, not a first call.
        label = label or Integer.MIN_VALUE
        return owner.emit(null, this)
    }
}
