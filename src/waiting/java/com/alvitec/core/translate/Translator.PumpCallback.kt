/*
 * One-shot callback that starts translation work for a session: the first call sets the shared ref
 * flag and launches two worker coroutines and one sent coroutine in scope, all for the same tab
 * and document, and later calls return at once.
 */
package com.alvitec.core.translate

import com.alvitec.core.browser.Tab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class PumpCallback(
    private val session: Session,
    private val ref: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val tab: Tab,
    private val document: Int,
    private val translator: com.alvitec.core.translate.Translator,
    private val floating: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // ref is passed in, so any other holder of the same BooleanRef also sees the flag and
        // starts nothing.
        if (this.ref.element)
            return
        this.ref.element = true
        // The two workers run concurrently with backoff 2500 and paced false, and translator is
        // passed as its own origin.
        repeat(2) {
            this.scope.launch {
                translator.worker(
                    session = session,
                    tab = tab,
                    document = document,
                    origin = translator,
                    backoff = 2500,
                    paced = false
                )
            }
        }
        this.scope.launch {
            translator.sent(
                document = document,
                tab = tab,
                session = session,
                floating = floating
            )
        }
    }
}
