/*
 * Runs a suspend block where a Unit function of CoroutineScope is expected, and discards both the
 * scope and the block's result.
 */
package com.alvitec.app.browser

import kotlinx.coroutines.CoroutineScope

class ScopedUnitBlockLambda(private val block: suspend () -> Any?) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
