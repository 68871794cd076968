/*
 * Where the phone is, as the model is told it: the country from the network or the phone's
 * locale, and the nearest named place from the location service once the user allowed it.
 * refresh starts one reading in the given scope; settled waits for a reading under way; area gives
 * the place of the last reading and starts a new one when that is older than an hour.
 */
package com.alvitec.app.system

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The phone's country and, with the location permission, its nearest named place. */
class PhoneWhereabouts(val context: Context, private val scope: CoroutineScope) {

    /** When the last reading was made (wall-clock milliseconds) and the place it named. */
    @Volatile
    var read: Pair<Long, String>? = null

    /** The reading under way, if any. */
    @Volatile
    var reading: Job? = null

    /** Starts a reading, unless one is under way or location isn't allowed. */
    fun refresh() {
        if (reading?.isActive == true || !allowed()) return
        reading = scope.launch { runCatching { refreshPlace() } }
    }

    /** Waits for the reading under way; returns at once when there is none. */
    suspend fun settled() {
        reading?.join()
    }

    /** The two-letter country of the mobile network, else of the phone's locale, or null. */
    fun region(): String? {
        val network = runCatching { context.getSystemService(TelephonyManager::class.java)?.networkCountryIso }.getOrNull()
        return (network?.takeIf { it.isNotBlank() } ?: Locale.getDefault().country.takeIf { it.isNotBlank() })
            ?.uppercase(Locale.ROOT)
    }

    /** The place of the last reading; a reading older than an hour starts a new one. */
    fun area(): String? {
        val last = read
        if (last == null || System.currentTimeMillis() - last.first > 60 * 60 * 1000L) refresh()
        return last?.second
    }

    /** A current fix from the best enabled provider, within 20 seconds, or null. */
    suspend fun current(): Location? {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        return withTimeoutOrNull(20_000) {
            suspendCancellableCoroutine { done ->
                val cancel = android.os.CancellationSignal()
                done.invokeOnCancellation { cancel.cancel() }
                runCatching {
                    manager.getCurrentLocation(provider, cancel, context.mainExecutor) { done.resume(it) }
                }.onFailure { done.resume(null) }
            }
        }
    }

    /** The town, region and country of [location], as the geocoder names them, or null. */
    @Suppress("DEPRECATION")
    suspend fun named(location: Location): String? = withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        val address = runCatching {
            Geocoder(context, Locale.ENGLISH).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        }.getOrNull() ?: return@withContext null
        listOfNotNull(address.locality, address.adminArea, address.countryName)
            .filter { it.isNotBlank() }.distinct().joinToString(", ").ifEmpty { null }
    }

    private fun allowed() =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

/** Uses a last known location younger than 15 minutes, else asks for a current one. */
internal suspend fun PhoneWhereabouts.refreshPlace() {
    // Takes the newest last-known fix across enabled providers; a provider whose lookup throws is
    // skipped, and a failure of the whole lookup leaves lastKnown null.
    val lastKnown = runCatching {
        context.getSystemService(LocationManager::class.java)!!.getProviders(true)
            .mapNotNull { provider ->
                runCatching {
                    context.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(provider)
                }.getOrNull()
            }
            .maxByOrNull { it.time }
    }.getOrNull()
    val fresh = lastKnown?.takeIf {
        // Both times are elapsed-realtime nanoseconds, so wall-clock changes don't affect the age;
        // 900_000_000_000 ns is 900 s, the 15 minutes.
        SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 900_000_000_000L
    }
    // Order of preference: a fresh fix, then current(), then a stale last-known fix; with none of
    // them read is left unchanged.
    val location = fresh ?: current() ?: lastKnown ?: return
    // at is the wall-clock time of this refresh, not the fix's own time.
    val at = System.currentTimeMillis()
    val place = named(location)
        ?: String.format(Locale.ROOT, "Near %.2f, %.2f", location.latitude, location.longitude)
    read = at to place
}
