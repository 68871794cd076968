/*
 * The library body that R8 merged into VaultTaskLambda as its last case: kotlinx.coroutines'
 * Android dispatcher taking back a delayed block. It reaches the library's private handler, so it
 * compiles only inside that library; this file stays out of the build, as the compiled twins do.
 */
package com.alvitec.core.vault

import kotlinx.coroutines.android.HandlerContext

/** VaultTaskLambda's library case, with its two captured inputs. */
internal object VaultTaskLambdaLibrary {
    fun invoke(f0: Any?, f1: Any?): Any? {
            // Removes posts of block still waiting in the handler's queue.
            val handler = f0 as HandlerContext
            val block = f1 as Runnable
    
            handler.handler.removeCallbacks(block)
            return Unit
    }
}
