/*
 * Where the phone is, as the model is told: the region from the phone's locale and the last place
 * name read from its location, with the time it was read. A reading runs as a job, and settled
 * waits for it, so that a request built right after a refresh carries the new place.
 */
package com.alvitec.app.system

import android.content.Context
import kotlinx.coroutines.Job

/** The phone's region and the last place read for it. */
class PhoneWhereabouts(val context: Context) {
    /** When the place was last read, in epoch milliseconds, and its name; null before any reading. */
    @Volatile var read: Pair<Long, String>? = null

    /** The reading in progress, or null. */
    @Volatile var reading: Job? = null

    /** The region code of the phone's locale, such as "ES", or null when it names none. */
    fun region(): String? = context.resources.configuration.locales[0].country.ifEmpty { null }

    /** The last place read, such as "Near 41.39, 2.17", or null before any reading. */
    fun area(): String? = read?.second

    /** Waits for the reading in progress, if any. */
    suspend fun settled() {
        reading?.join()
    }
}
