/*
 * Bridges a platform biometric prompt to a suspended coroutine: whichever terminal callback comes
 * first resumes the continuation with Passed, Cancelled or Failed, and later callbacks are
 * ignored. A single rejected attempt is not handled here, so the prompt keeps waiting.
 */
package com.alvitec.app.vault;

import android.hardware.biometrics.BiometricPrompt;

import com.alvitec.core.vault.Auth;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.NotCompleted;

/** Resumes {@code done} once with how the biometric prompt ended. */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final CancellableContinuationImpl done;

    /**
     * True when the prompt already offers the screen lock, so a failure does not suggest it again.
     */
    public final boolean screenLock;

    public BiometricCallback(CancellableContinuationImpl done, boolean screenLock) {
        super();
        this.done = done;
        this.screenLock = screenLock;
    }

    @Override
    public final void onAuthenticationError(int code, CharSequence message) {
        message.getClass();
        CancellableContinuationImpl cancellableContinuation = done;
        // A continuation that is already resumed or cancelled is left alone, since resuming it
        // twice would throw.
        if (!(cancellableContinuation.getState$kotlinx_coroutines_core() instanceof NotCompleted)) {
            return;
        }
        /*
         * Cancels (5), user cancels (10) and the negative button (13) count as cancelled. Any other
         * error fails; the screen lock is offered unless it is already in use or none is set (14).
         */
        Object auth;
        if (code == 5 || code == 10 || code == 13) {
            auth = Auth.Cancelled.INSTANCE;
        } else {
            String text = message.toString();
            // A blank platform message is replaced so the failure always has text to show.
            String shown = StringsKt.isBlank(text) ? "The fingerprint didn't work" : text;
            auth = new Auth.Failed();
            ((Auth.Failed) auth).text = shown;
            ((Auth.Failed) auth).screenLock = !screenLock && code != 14;
        }
        cancellableContinuation.resumeWith(auth);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        authenticationResult.getClass();
        CancellableContinuationImpl cancellableContinuation = done;
        // Same guard as for errors: success is reported only while the continuation is still
        // waiting.
        if (cancellableContinuation.getState$kotlinx_coroutines_core() instanceof NotCompleted) {
            cancellableContinuation.resumeWith(Auth.Passed.INSTANCE);
        }
    }
}
