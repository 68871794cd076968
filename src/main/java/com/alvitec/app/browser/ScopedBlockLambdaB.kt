/*
 * Wraps a suspend block as a function of CoroutineScope; the scope goes unused and the block's
 * value is returned.
 */
package com.alvitec.app.browser

import kotlinx.coroutines.CoroutineScope

class ScopedBlockLambdaB(private val block: suspend () -> Any?) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = block()
}
