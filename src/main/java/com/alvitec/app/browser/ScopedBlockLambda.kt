/*
 * Runs a plain suspend block where a scope-taking function is expected; it ignores the scope and
 * returns the block's result.
 */
package com.alvitec.app.browser

import kotlinx.coroutines.CoroutineScope

class ScopedBlockLambda(private val block: suspend () -> Any?) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = block()
}
