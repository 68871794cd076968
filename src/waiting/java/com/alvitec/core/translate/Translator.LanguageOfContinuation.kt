/*
 * Carries Translator.languageOf across suspension: on resume it stores the result, sets label's
 * top bit and calls languageOf again with a null text and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.alvitec.core.translate

import com.alvitec.core.browser.PageLanguage
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class LanguageOfContinuation(
    instance: com.alvitec.core.translate.Translator,
    impl: Continuation<Any?>?,) : ContinuationImpl(impl) {
    var result: kotlin.Any? = null
    var label = 0
    private val translator = instance
    /**
     * These fields hold languageOf's in-progress values, including a position in a collection
     * iteration, so that loop can continue after resuming.
     */
    var pageLanguage: PageLanguage? = null
    var code: String? = null
    var collection: Collection<*>? = null
    var iterator: Iterator<*>? = null
    var candidate: String? = null
    override fun invokeSuspend(result: Result<kotlin.Any?>): kotlin.Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        return this.translator.languageOf(null, this)
    }
}
