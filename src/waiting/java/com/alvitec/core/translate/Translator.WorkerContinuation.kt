/*
 * Holds Translator.worker's arguments and locals across suspensions, including an index into a
 * string list and an onDone callback, and on resume calls worker again with placeholder arguments
 * and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.alvitec.core.translate

import com.alvitec.app.browser.WebViewTab
import com.alvitec.core.browser.Tab
import java.util.ArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class WorkerContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: kotlin.Any? = null
    var label = 0
    var session: Session? = null
    var tab: Tab? = null
    var document = 0
    var translator: com.alvitec.core.translate.Translator? = null
    var paced = false
    var startFlag = false
    var engine: WebViewTab? = null
    var backoff = 0
    var onDone: (() -> Unit)? = null
    var index = 0
    var list: ArrayList<String>? = null
    override fun invokeSuspend(result: Result<kotlin.Any?>): kotlin.Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        // If translator was never set, the safe call makes invokeSuspend return null without
        // calling worker.
        return this.translator?.worker(
            null, null, 0, null, 0, false,
            false, null, this
        )
    }
}
