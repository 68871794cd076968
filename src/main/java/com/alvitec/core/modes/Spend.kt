/*
 * The account's spend this month, as the backend reports it on GET /api/me, and how its pace
 * stands against the monthly allowance. refresh() reads the account once, then again on each
 * refresh request sent on asks, for as long as its caller runs; a failed read keeps what was
 * known before.
 */
package com.alvitec.core.modes

import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.WireJson
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in account's month: [me] as reported, [fill] its pace against the allowance. */
class Spend(private val backend: Backend, private val clock: Clock = Clock.System) {
    /** Whether the month's pace runs past the allowance. */
    data class Fill(val behind: Boolean)

    private val meState = MutableStateFlow<Me?>(null)
    private val fillState = MutableStateFlow<Fill?>(null)

    /** The account's month; null until the backend has answered once. */
    val me: StateFlow<Me?> = meState.asStateFlow()

    /** The pace of [me]; null while [me] is. */
    val fill: StateFlow<Fill?> = fillState.asStateFlow()

    /** Refresh requests; a request made while one waits is dropped, since one read serves both. */
    val asks = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Reads the account now and again on every request on [asks]; returns only when cancelled. */
    suspend fun refresh() {
        read()
        asks.collect { read() }
    }

    private suspend fun read() {
        val read = try {
            backend.exchange(HttpMethod.Get, "/api/me") { response ->
                if (response.status.isSuccess()) WireJson.decodeFromString(Me.serializer(), response.bodyAsText()) else null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        meState.value = read
        fillState.value = fill(read)
    }

    /**
     * The month-end projection counts the spend so far over the days gone, today included: $6 spent
     * by the 10th of a 30-day month is on pace for $18, behind with a $15 allowance.
     */
    internal fun fill(me: Me): Fill {
        val today = UtcDate.of(clock.now())
        val projected = me.spentUsd / today.day * today.daysInMonth
        return Fill(projected > me.monthlyUsd)
    }
}
