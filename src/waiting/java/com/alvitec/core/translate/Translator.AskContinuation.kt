/*
 * Carries Translator.ask across suspension: invokeSuspend stores the delivered result, sets
 * label's top bit while keeping its lower bits, and calls ask again with null arguments and
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.alvitec.core.translate

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class AskContinuation(instance: com.alvitec.core.translate.Translator, impl: Continuation<Any?>?) :
    ContinuationImpl(impl) {
    var result: kotlin.Any? = null
    var label = 0
    private val translator = instance
    override fun invokeSuspend(result: Result<kotlin.Any?>): kotlin.Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        return this.translator.ask(null, null, null, this)
    }
}
