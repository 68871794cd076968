/*
 * The self-update check. The backend serves the latest build only as GET /api/release.apk, so a
 * check downloads it into [dir] and reads its version with PackageManager.getPackageArchiveInfo:
 * a higher version code than this build's is a newer release, shown on the sheet through
 * available; the same or a lower one is current; a failed download or an unreadable file is
 * unknown. install hands the activity to the installer the wiring gives, which fetches the
 * package again into an install session.
 */
package com.alvitec.core.system

import android.app.Activity
import android.content.pm.PackageManager
import com.alvitec.core.backend.Backend
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Checks the backend's release against this build ([app]) and starts its install. */
class Updates(
    private val backend: Backend,
    private val packages: PackageManager,
    private val app: AppInfo,
    private val dir: File,
    private val installer: (Activity) -> Unit,
) {
    /** When the last check was made, or null before the first. */
    @Volatile
    var checked: TimeMark? = null
        private set

    private val newer = MutableStateFlow<Release?>(null)

    /** The newer release found by the last check, or null. */
    val available: StateFlow<Release?> = newer.asStateFlow()

    /** Downloads the release and compares its version code with this build's. */
    suspend fun check(): UpdateCheck {
        checked = TimeSource.Monotonic.markNow()
        val file = File(dir, "release.apk")
        val release = try {
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                val saved = backend.exchange(HttpMethod.Get, "/api/release.apk", timeout = 10.minutes) { response ->
                    // A 404 (no release published) or any other refusal leaves nothing to read.
                    if (!response.status.isSuccess()) return@exchange false
                    file.outputStream().use { response.bodyAsChannel().toInputStream().copyTo(it) }
                    true
                }
                if (!saved) null else packages.getPackageArchiveInfo(file.path, 0)?.let { info ->
                    Release(info.longVersionCode.toInt(), info.versionName ?: info.longVersionCode.toString())
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } finally {
            file.delete()
        }
        if (release == null) return UpdateCheck.Unknown.INSTANCE
        if (release.versionCode <= app.versionCode) {
            newer.value = null
            return UpdateCheck.Current.INSTANCE
        }
        newer.value = release
        return UpdateCheck.Newer().apply { this.release = release }
    }

    /** Starts installing the newer release from [activity]. */
    fun install(activity: Activity) = installer(activity)
}
