/*
 * Moved aside from VideoDownloaderEnd.kt, whose unlock prompt is built: its other private helpers,
 * which nothing calls (dismissAfterDelay calls a videos.plans() that exists nowhere; finish is
 * another shape of CredentialActivity's own ending).
 * Groups four private suspend helpers used at the close of vault and credential flows: a
 * screen-lock check followed by a system biometric or device-credential prompt, a timed notice
 * dismissal, a scale animation, and the step that ends a credential provider activity. The prompt
 * is bridged into a coroutine, so cancelling the caller also cancels the prompt. finish runs the
 * handler that matches the intent action, then always sets a result and finishes the activity,
 * whether the handler returned, declined or threw.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alvitec.app.video

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.credentials.GetCredentialException
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.app.vault.BiometricCallback
import com.alvitec.app.vault.provider.CredentialActivity
import com.alvitec.core.vault.Auth
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

object VideoDownloaderEnd {
    /**
     * Waits ten seconds and dismisses the notice with this id. It calls videos.plans() only when
     * needsPermission is set and POST_NOTIFICATIONS is still not granted.
     */
    private suspend fun dismissAfterDelay(videos: Videos, id: String, needsPermission: Boolean) {
        delay(10_000); videos.dismiss(id)
        if (needsPermission &&
            videos.notices.context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) videos.plans()
    }

    private suspend fun animateScale(
        animatable: Animatable<Float, *>,
        show: Boolean,
        spec: AnimationSpec<Float>,
    ) {
        // 0.8f is the hidden-state scale, and the same spec drives both directions.
        animatable.animateTo(if (show) 1f else 0.8f, spec)
    }

    /**
     * An unknown action leaves handled false and returns RESULT_CANCELED. A thrown exception
     * leaves handled at its initial true, so the activity returns RESULT_OK and carries the
     * exception extra.
     */
    private suspend fun finish(activity: CredentialActivity) {
        val out = Intent()
        val saving = activity.intent.action == "com.alvitec.credentials.CREATE"
        var failure: Throwable? = null
        var handled = true
        try {
            handled = when (activity.intent.action) {
                "com.alvitec.credentials.CREATE" -> activity.create(out)
                "com.alvitec.credentials.GET_PASSWORD" -> activity.getPassword(out)
                "com.alvitec.credentials.GET_PASSKEY" -> activity.getPasskey(out)
                else -> false
            }
        } catch (e: Exception) {
            failure = e
        }
        val error = failure
        // A failure is still returned as RESULT_OK, with the exception in the extras
        if (error != null) {
            // A create failure keeps its type when it is already a CreateCredentialException.
            // Anything else is wrapped as an unknown error, and both are converted to the platform
            // exception. A get failure is reported with the NoCredentialException type and the
            // original message.
            if (saving) out.putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION",
                (error as? CreateCredentialException ?: CreateCredentialUnknownException(
                    error.message)).let {
                    android.credentials.CreateCredentialException(it.type, it.message) })
            else out.putExtra("android.service.credentials.extra.GET_CREDENTIAL_EXCEPTION",
                GetCredentialException((error as? NoCredentialException
                    ?: NoCredentialException(error.message)).type, error.message))
        }
        // setResult comes before finish so the caller receives this intent.
        activity.setResult(if (handled) Activity.RESULT_OK else Activity.RESULT_CANCELED, out)
        activity.finish()
    }
}
