/*
 * Immutable authentication prompt holding text, a screenLock flag and its own deferred, created
 * uncompleted when the problem is constructed.
 */
package com.alvitec.core.vault;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

public final class AuthProblem {
    public final String text;
    public final boolean screenLock;
    /** Completed with the answer to this problem. */
    public final CompletableDeferred<Boolean> choice;

    public AuthProblem(String text, boolean screenLock) {
        this.text = text;
        this.screenLock = screenLock;
        this.choice = CompletableDeferredKt.CompletableDeferred((Job) null);
    }
}
