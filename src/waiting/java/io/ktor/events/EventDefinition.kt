/*
 * Gathers unrelated helpers behind one open class: a case-insensitive string hash, a parser that builds a public-key credential request from bundles, a
 * decay spec whose every value is zero, a profile-install callback that logs result names, and a
 * ViewModel factory. The companion's string helper is static and stateless. The instance members
 * hold no state. Every `create` overload ends in Trace.createViewModel.
 */
package io.ktor.events

import android.os.Bundle
import android.util.Log
import androidx.collection.internal.Lock
import androidx.compose.animation.core.FloatDecayAnimationSpec
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.internal.FrameworkClassParsingException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.profileinstaller.ProfileInstaller
import androidx.tracing.Trace
import org.json.JSONObject
import kotlin.reflect.KClass

open class EventDefinition : FloatDecayAnimationSpec, ViewModelProvider.Factory, ProfileInstaller.DiagnosticsCallback {

    companion object {
        private const val TAG = "ProfileInstaller"

        @JvmStatic
        fun caseInsensitiveHashCode(s: String): Int {
            // Each character is lowercased before it is mixed in, so "Ab" and "aB" both give 97 *
            // 31 + 98 = 3105. Long strings overflow and wrap, as Int arithmetic does.
            var hash = 0
            for (c in s) {
                hash = hash * 31 + c.lowercaseChar().code
            }
            return hash
        }
    }

    @Throws(FrameworkClassParsingException::class)
    internal fun createFrom(data: Bundle, candidateQueryData: Bundle): CreatePublicKeyCredentialRequest {
        // Any exception raised while reading, including the `!!` on a missing request JSON, is
        // rethrown as FrameworkClassParsingException. The original cause is not attached.
        try {
            val requestJson = data.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")!!
            val clientDataHash = data.getByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH")
            // Both this flag and auto-select default to false when their keys are absent. The
            // one-argument getBoolean used for the conditional flag also yields false.
            val preferImmediatelyAvailableCredentials =
                data.getBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", false)

            // the user entity comes from the bundle, else from the "user" object of the request JSON.
            val user = try {
                kotlin.math.createFrom(data)
            } catch (e: IllegalArgumentException) {
                try {
                    val userJson = JSONObject(requestJson)
                        .getJSONObject("user")
                    val userName = userJson.getString("name")
                    if (!userJson.isNull("displayName")) {
                        userJson.getString("displayName")
                    }
                    // Only the name is used. The display name is read but not kept.
                    Lock(userName)
                } catch (e: Exception) {
                    throw IllegalArgumentException("user.name must be defined in requestJson")
                }
            }
            val isAutoSelectAllowed = data.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false)
            val isConditionalRequest = data.getBoolean("androidx.credentials.BUNDLE_KEY_IS_CONDITIONAL_REQUEST")

            // The original bundles are passed through as the request's data and candidate query
            // data.
            return CreatePublicKeyCredentialRequest(
                requestJson,
                clientDataHash,
                isAutoSelectAllowed,
                preferImmediatelyAvailableCredentials,
                user,
                data,
                candidateQueryData,
                isConditionalRequest,
            )
        } catch (e: Exception) {
            throw FrameworkClassParsingException()
        }
    }

    override val absVelocityThreshold: Float
        get() = 0f

    /**
     * Duration, target, value and velocity are all zero for any input.
     */
    override fun getDurationNanos(initialValue: Float): Long {
        return 0L
    }

    override fun getTargetValue(initialValue: Float, initialVelocity: Float): Float {
        return 0f
    }

    override fun getValueFromNanos(playTimeNanos: Float, initialValue: Float, initialVelocity: Long): Float {
        return 0f
    }

    override fun getVelocityFromNanos(playTimeNanos: Float, initialValue: Long): Float {
        return 0f
    }

    override fun onDiagnosticReceived() {
        Log.d(TAG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResultReceived(resultCode: Int, result: Any?) {
        // Codes 6, 7 and 8 are logged at error level, with `result` passed as the throwable. All
        // other codes are logged at debug level.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e(TAG, nameFor(resultCode), result as Throwable?)
        } else {
            Log.d(TAG, nameFor(resultCode))
        }
    }

    /**
     * Codes with no entry, such as 9, map to an empty name.
     */
    private fun nameFor(resultCode: Int) = when (resultCode) {
        1 -> "RESULT_INSTALL_SUCCESS"
        2 -> "RESULT_ALREADY_INSTALLED"
        3 -> "RESULT_UNSUPPORTED_ART_VERSION"
        4 -> "RESULT_NOT_WRITABLE"
        5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
        7 -> "RESULT_IO_EXCEPTION"
        8 -> "RESULT_PARSE_EXCEPTION"
        10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
        else -> ""
    }

    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // The extras are dropped on the way down the overloads. Every path reaches the
        // single-argument `create`.
        return create(modelClass.java, extras)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return create(modelClass)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return Trace.createViewModel(modelClass)
    }
}
