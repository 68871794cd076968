/*
 * Keeps a short, newest-first list of one-time codes taken from message text, published as a
 * StateFlow so waiters react to each change. message extracts the digits and prepends a record,
 * and the readers apply the same ten-minute age cutoff. A separate counter tracks open waiters:
 * expect raises it, its returned release lowers it, and next wraps itself in that pair.
 */
package com.alvitec.core.vault

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds one-time codes read from incoming messages in memory for a limited time, so that a
 * caller waiting for a code can pick it up. The classifier ([message]) turns a message into
 * a code, or ignores it when it carries none.
 */
class Codes {

    /**
     * Only ever grows, so the "code-N" ids stay unique within one instance.
     */
    private var next = 0
    private val now: () -> Long = { System.currentTimeMillis() }
    private val keep = 10.toDuration(DurationUnit.MINUTES)

    /**
     * Newest first because message prepends, so firstOrNull in the readers returns the most recent
     * qualifying code.
     */
    internal val list = MutableStateFlow<List<ReceivedCode>>(emptyList())
    val received: StateFlow<List<ReceivedCode>> = list.asStateFlow()

    private val wanting = MutableStateFlow(0)
    val awaited: StateFlow<Int> = wanting.asStateFlow()

    /** Declare interest before a request begins; release on completion. */
    fun expect(): () -> Unit {
        wanting.update { it + 1 }
        // Makes the release idempotent: a second call leaves the count unchanged.
        var spent = false
        return {
            if (!spent) {
                spent = true
                wanting.update { it - 1 }
            }
        }
    }

    /** The held code with this id, or null once it has expired. */
    fun get(id: String): ReceivedCode? =
        list.value.firstOrNull { it.id == id && now() - it.at < keep.inWholeMilliseconds }

    /** The newest code received after [since] that has not yet expired. */
    fun latest(since: Long = now() - keep.inWholeMilliseconds): ReceivedCode? =
        list.value.firstOrNull { it.at > since && now() - it.at < keep.inWholeMilliseconds }

    /** Suspends until a code received after [since] and not in [seen] arrives, or [wait] runs out. */
    suspend fun next(
        since: Long,
        wait: Duration,
        seen: Set<String> = setOf(),
    ): ReceivedCode? {
        val spent = expect()
        try {
            // Also filters by code value, so a code already used is skipped even when it arrives
            // again in a newer message.
            val match: (ReceivedCode) -> Boolean = { it.at > since && it.code !in seen }
            return withTimeoutOrNull(wait) {
                // The StateFlow emits its current value first, so a code already held returns at
                // once; otherwise each later update is checked.
                list.mapNotNull { codes -> codes.firstOrNull(match) }.first()
            }
        } finally {
            // Also runs on timeout or cancellation, keeping the waiting count balanced.
            spent()
        }
    }

    /**
     * Classify one inbound message and, if it carries a code, store it transiently. No-op otherwise.
     * [body] is the full message text, [sender] the sender.
     */
    fun message(
        body: String,
        src: CodeSource,
        sender: String,
    ) {
        // The split form is used only when no 4–8 digit run exists; for "code 123-456" it yields
        // "123456".
        val split = split.find(body)
        val digits =
            if (split != null && !run.findAll(body).iterator().hasNext()) {
                split.value.filter { it.isDigit() }
            } else {
                val m = run.findAll(body).toList()
                if (m.isEmpty()) return
                // Duplicates collapse, so a message repeating "1234" needs no keyword.
                val d = m.map { it.value }.toSet().toList()
                d.singleOrNull()
                    ?: run {
                        val ks =
                            keyword
                                .findAll(body)
                                .map {
                                    it.range.first
                                }.toList()
                        // Several distinct numbers with no keyword means the message is ignored.
                        if (ks.isEmpty()) {
                            return
                        }
                        // Several different numbers: take the one closest to a keyword.
                        m.minBy { m ->
                            ks.minOf {
                                // Distance runs between match starts; in "order 5555, code 1234"
                                // the keyword starts at 12, 5555 at 6 and 1234 at 17, so 1234
                                // wins. The keyword regex has no ignore-case option, so only
                                // lowercase spellings count.
                                kotlin.math.abs(
                                    it - m.range.first,
                                )
                            }
                        }.value
                    }
            }
        // One timestamp both stamps the new code and prunes old ones, so the new entry always
        // survives.
        val at = now()
        val c =
            ReceivedCode("code-${++next}", digits, src, sender, at, body.take(500))
        // Prepends, drops entries older than ten minutes, then keeps the ten newest.
        list.value =
            (listOf(c) + list.value)
                .filter { at - it.at < keep.inWholeMilliseconds }
                .take(10)
    }

    /**
     * Pick the code to fill a `browser.type` with, from those received since [since], matching
     * the request's hint against the message's sender + body. A hint only narrows: with no match,
     * the first held code is returned.
     */
    fun pick(
        since: Long,
        hints: List<String> = listOf(),
        seen: Set<String> = setOf(),
    ): ReceivedCode? {
        val held =
            list.value.filter {
                it.at > since &&
                    now() - it.at < keep.inWholeMilliseconds &&
                    it.code !in seen
            }
        // Trimmed hints under three characters are dropped.
        val words =
            hints
                .map {
                    it.trim()
                }.filter {
                    it.length >= 3
                }
        // A hint matches case-insensitively anywhere in sender plus stored text, which holds only
        // the first 500 characters of the body.
        return held.firstOrNull { h -> words.any { (h.sender + " " + h.text).contains(it, ignoreCase = true) } }
            ?: held.firstOrNull()
    }

    companion object {
        /** 4–8 consecutive digits. */
        private val run = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

        /**
         * Two groups of three digits split by a space or hyphen (`"123 456"`), used when no 4–8 digit
         * run is present. Normalized to contiguous digits.
         */
        private val split = Regex("(?<![0-9])[0-9]{3}[ -][0-9]{3}(?![0-9])")

        /** Vocabulary used only to disambiguate when several numbers are in one message. */
        private val keyword =
            Regex(
                "code|c[oó]digo|otp|pin|verif|passcode|password|contraseña|clave|token",
            )
    }
}
