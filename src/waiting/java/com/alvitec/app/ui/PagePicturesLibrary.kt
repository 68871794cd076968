/*
 * Library roles that R8 merged into PagePictures: the credential entry builders of
 * androidx.credentials (PublicKeyCredentialEntry and PasswordCredentialEntry), WorkManager's
 * WorkerWrapper builder and ktor's timeout capability lookup. They copy the libraries' own code
 * and write members that the libraries keep private, so this file stays out of the build; the
 * app reaches those libraries through their public APIs.
 */
package com.alvitec.app.ui

import com.alvitec.app.Records
import com.alvitec.app.Stores
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.PublicKeyCredentialEntry
import androidx.work.Configuration
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.alvitec.app.MainActivity
import com.alvitec.browser.R
import com.alvitec.core.agents.Needs
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.tool
import com.alvitec.core.browser.BrowserToolException
import com.alvitec.core.shell.Over
import com.alvitec.core.vault.Codes
import com.alvitec.core.vault.SignInApprovals
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.Vault
import io.ktor.client.engine.ENGINE_CAPABILITIES_KEY
import io.ktor.client.plugins.HttpTimeoutCapability
import io.ktor.http.URLDecodeException
import io.ktor.util.Attributes
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Passkey role: scope is a Context, dir the username, window the display name, shots the
 * pending intent, covered the last-used time, pictures the query option, and open an optional
 * icon.
 */
fun PagePictures.build(): PublicKeyCredentialEntry {
    val context = scope as Context
    // The default passkey icon is stored back into open, so later builds reuse it.
    if (open == null) {
        open = Icon.createWithResource(context, R.drawable.adx_ic_passkey)
    }
    val typeDisplayName = context.getString(R.string.androidx_credentials_TYPE_PUBLIC_KEY_CREDENTIAL)
    val username = dir as String
    val displayName = window as String?
    val pendingIntent = shots as PendingIntent
    val icon = open as Icon
    val lastUsedTime = covered as Instant?
    val option = pictures as BeginGetPublicKeyCredentialOption
    // Read from the request's candidate query bundle; a missing key yields false.
    val autoSelectAllowed =
        option.candidateQueryData.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED")
    val entry = PublicKeyCredentialEntry("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", option, username)
    entry.username = username
    entry.displayName = displayName
    entry.typeDisplayName = typeDisplayName
    entry.pendingIntent = pendingIntent
    entry.icon = icon
    entry.lastUsedTime = lastUsedTime
    entry.isAutoSelectAllowedFromOption = autoSelectAllowed
    // The checks run after the entry is filled, so an empty username or type label throws
    // IllegalArgumentException instead of returning the entry.
    require(username.isNotEmpty()) { "username must not be empty" }
    require(typeDisplayName.isNotEmpty()) { "typeDisplayName must not be empty" }
    return entry
}

/**
 * Expects covered to hold ktor request attributes; yields null when engine capabilities or the
 * timeout capability are absent.
 */
fun PagePictures.getCapabilityOrNull(): Any? =
    (covered as Attributes).getOrNull(ENGINE_CAPABILITIES_KEY)?.get(HttpTimeoutCapability)

/**
 * Copies the stored fields into a new WorkerWrapper; the clock and both DAOs are taken from
 * the configuration and database rather than stored separately.
 */
fun PagePictures.buildWorkerWrapper(): WorkerWrapper {
    val wrapper = WorkerWrapper()
    val spec = window as WorkSpec
    wrapper.workSpec = spec
    wrapper.appContext = open as Context
    val id = spec.id
    wrapper.workSpecId = id
    wrapper.workTaskExecutor = dir as WorkManagerTaskExecutor
    val configuration = scope as Configuration
    wrapper.configuration = configuration
    wrapper.clock = configuration.clock
    wrapper.foregroundProcessor = shots as Processor
    val database = pictures as WorkDatabase
    wrapper.workDatabase = database
    wrapper.workSpecDao = database.workSpecDao()
    wrapper.dependencyDao = database.dependencyDao()
    @Suppress("UNCHECKED_CAST")
    val tags = covered as ArrayList<String>
    wrapper.tags = tags
    // E.g. id abc with tags a and b gives "Work [ id=abc, tags={ a,b } ]".
    wrapper.workDescription = "Work [ id=$id, tags={ ${tags.joinToString(",")} } ]"
    // A fresh job per wrapper, so cancelling one worker's job leaves the others running.
    wrapper.workerJob = Job()
    return wrapper
}

/**
 * Same field layout as build, but with the password option and icon.
 */
fun PagePictures.buildPasswordEntry(): PasswordCredentialEntry {
    val context = scope as Context
    if (open == null) {
        open = Icon.createWithResource(context, R.drawable.adx_ic_password)
    }
    val typeDisplayName = context.getString(R.string.android_credentials_TYPE_PASSWORD_CREDENTIAL)
    val username = dir as String
    val displayName = window as String?
    val pendingIntent = shots as PendingIntent
    val lastUsedTime = covered as Instant?
    val icon = open as Icon
    val option = pictures as BeginGetPasswordOption
    val autoSelectAllowed =
        option.candidateQueryData.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED")
    val entry = PasswordCredentialEntry("android.credentials.TYPE_PASSWORD_CREDENTIAL", option, username)
    entry.username = username
    entry.displayName = displayName
    entry.typeDisplayName = typeDisplayName
    entry.pendingIntent = pendingIntent
    entry.lastUsedTime = lastUsedTime
    entry.icon = icon
    entry.isAutoSelectAllowedFromOption = autoSelectAllowed
    // Unlike the passkey entry, the type label is not checked here.
    require(username.isNotEmpty()) { "username must not be empty" }
    return entry
}
