/*
 * Per-tab translation state: source site and language, progress counters, a more counter and
 * running job.
 */
package com.alvitec.core.translate

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class Session(val site: String, val from: String, var userStarted: Boolean) {
    var document = -1
    var inFlight = 0
    var failed = false
    var batches = 0
    val more = MutableStateFlow(0)
    var job: Job? = null
}
