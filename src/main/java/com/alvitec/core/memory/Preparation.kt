/*
 * Runs one memory pass for a browser's history. It reads unsent page visits and recent activity in
 * batches sized by the stored failure count, checks the mode and the backoff window, and sends
 * those items with the current memories and offers to the relay as one request. It applies the
 * decoded reply through Memory, moves the visit mark forward and deletes the activity it sent.
 * Failure counts, timestamps and the visit mark live in Settings between calls. When no token is
 * available, local() builds Open offers from repeated sites instead.
 */
package com.alvitec.core.memory

import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Activity.MemoryPass
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.pages.Pages
import com.alvitec.core.pages.VisitGroup
import com.alvitec.core.pages.host
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.request.Action
import com.alvitec.core.system.Settings
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

/**
 * Memory pass: sends new page visits, recent activity, the current memories and offers to the
 * memory relay and applies the returned changes. Falls back to a local pass when no token is available.
 */
class Preparation(
    val db: AlviTecDbImpl,
    val memory: Memory,
    val pages: Pages,
    val settings: Settings,
    val relay: ModelRelay,
    val mode: StateFlow<Mode>,
    private val now: () -> Long,
    private val stamp: (Long) -> String
) {
    /**
     * Returns NothingNew, Waiting, LocalOnly, Failed or Prepared. Settings are only written once
     * the relay call has been attempted.
     */
    suspend fun run(): PassResult {
        // Parsed in base 10; a missing or unparsable value counts as zero failures.
        val failures = settings.get("memory_failures")?.toIntOrNull(10) ?: 0
        val lastMark = settings.get("memory_visit_mark")?.toLongOrNull() ?: 0L
        // Batch sizes shrink with each consecutive failure
        val pending = pages.q.visitsSince(lastMark, maxOf(300 shr failures, 37).toLong()).executeAsList()
            .map { VisitGroup(it.url, it.site, it.title, it.visits.toInt(), it.last, it.last_id) }
        // Activity batches halve the same way: 100, 50, 25, then a floor of 12. Visits go 300,
        // 150, 75, then a floor of 37.
        val activities = db.memoryQueries.activitySince(0, maxOf(100 shr failures, 12).toLong()).executeAsList()
        if (pending.isEmpty() && activities.isEmpty()) return PassResult.NothingNew

        val passAt = settings.get("memory_pass_at")?.toLongOrNull()
        val current = mode.value
        // Null when no pass has ever finished, so the mode check sees no previous pass.
        val sinceLast = passAt?.let { (now() - it).milliseconds }
        if (!current.allows(MemoryPass(sinceLast), false)) {
            if (mode.value == Mode.NoToken) {
                local()
                return PassResult.LocalOnly
            }
            return PassResult.Waiting
        }
        // Back off after failures: 2^failures hours, at most a day
        val failedAt = settings.get("memory_failed_at")?.toLongOrNull()
        // The stored count never exceeds 5, so the shift stays small. With one failure the wait is
        // 2 hours. With five it would be 32 hours, so the one-day cap applies.
        if (failures > 0 && failedAt != null) {
            val elapsed = (now() - failedAt).milliseconds
            if (elapsed < minOf(1.hours * (1 shl failures), 1.days)) return PassResult.Waiting
        }

        val memories = memory.memories.value
        // Offers pass only if their kind is one the relay handles and their URL is no longer than
        // 4000 characters. Memory and offer ids get "m" and "o" prefixes so the reply can refer
        // back to them.
        val offers = memory.offers.value.filter { it.action.kind in OFFER_KINDS && (it.action.url?.length ?: 0) <= MAX_ACTION_FIELD }
        val data = MemoryData(
            memories = memories.map { MemoryRef("m${it.id}", it.text.take(MAX_TEXT), it.source.take(200)) },
            offers = offers.map {
                OfferRef("o${it.id}", it.title.take(200), it.icon.take(60),
                    Action(it.action.kind, it.action.url, it.action.query?.take(MAX_TEXT), it.action.command?.take(MAX_TEXT)),
                    it.aliases.map { a -> a.take(200) })
            },
            requests = activities.map { RequestRef(stamp(it.at), it.said.take(MAX_TEXT), it.picked?.take(MAX_TEXT)) },
            visits = pending.filter { it.url.length <= MAX_ACTION_FIELD }.map { VisitRef(it.url, it.title.take(MAX_TEXT), it.visits, stamp(it.last)) })

        val request = RelayRequest("memory", Feature.MEMORY, WireJson.encodeToJsonElement(MemoryData.serializer(), data))
        // Any result other than Turn.Done, or output that fails to decode as MemoryOutput, leaves
        // output null.
        val turn = relay.turn(request, 0)
        val output = (turn as? Turn.Done)?.output?.let { element ->
            runCatching { WireJson.decodeFromJsonElement(MemoryOutput.serializer(), element) }.getOrNull()
        }
        // Nothing from the batch is marked as consumed here, so the same visits and activity are
        // offered again on the next pass.
        if (output == null) {
            settings.put("memory_failures", minOf(failures + 1, 5).toString())
            settings.put("memory_failed_at", now().toString())
            return if (mode.value == Mode.NoToken) {
                local()
                PassResult.LocalOnly
            } else {
                PassResult.Failed
            }
        }
        // A successful reply resets the backoff completely.
        settings.put("memory_failures", null)
        settings.put("memory_failed_at", null)
        // Ids that do not parse as a number after removing the prefix are ignored.
        output.forget.forEach { id -> id.removePrefix("m").toLongOrNull()?.let { memory.forget(it) } }
        output.dropOffers.forEach { id -> id.removePrefix("o").toLongOrNull()?.let {
            memory.q.removeOffer(it)
            memory.offerList.value = memory.loadOffers()
        } }
        // The id set is taken after the forgets above. An amendment that targets a memory
        // forgotten in this same pass is therefore stored as a new memory.
        val knownIds = memory.memories.value.map { it.id }.toSet()
        output.memories.filter { it.text.isNotBlank() }.forEach { m ->
            val existing = m.id?.removePrefix("m")?.toLongOrNull()
            if (existing != null && knownIds.contains(existing)) memory.amend(existing, m.text)
            else memory.remember(m.text, m.source)
        }
        // A blank icon falls back to "arrow_forward". A parsable id is handed to putOffer along
        // with the other fields.
        output.offers.filter { it.title.isNotBlank() }.forEach { o ->
            memory.putOffer(o.title, o.icon.ifBlank { "arrow_forward" }, o.action, o.aliases, Origin.Model, o.id?.removePrefix("o")?.toLongOrNull())
        }
        val visitedUrls = pending.map { it.url }.toSet()
        // Words are kept only for URLs that were in this batch, at most 8 per page.
        output.pageWords.filter { it.url in visitedUrls }.forEach { pages.index.recall(it.url, it.words.take(8)) }
        // The mark moves only when visits were pending. The next pass then reads from the highest
        // last_id sent.
        pending.maxOfOrNull { it.lastId }?.let { settings.put("memory_visit_mark", it.toString()) }
        // Activity sent in this pass is consumed
        activities.maxOfOrNull { it.id }?.let { db.memoryQueries.deleteActivityThrough(it) }
        settings.put("memory_pass_at", now().toString())
        return PassResult.Prepared
    }

    /**
     * Without a model: adds an Open offer for each repeatedly visited site that no offer targets yet,
     * labelled by the most common part of its page titles or else by the site name.
     */
    fun local() {
        // Existing offer targets are reduced to the part before the first '/' for host comparison.
        val have = memory.offers.value.mapNotNull { it.action.target?.substringBefore('/') }.toSet()
        pages.repeatedSites(3).forEach { host ->
            val visits = pages.visitsOf(host)
            // Picks the most frequent host spelling among the visits; a site with no visits is
            // skipped.
            val top = visits.groupingBy { it.host }.eachCount().maxByOrNull { it.value }?.key ?: return@forEach
            if (top.removePrefix("www.").lowercase() in have) return@forEach
            val titles = visits.map { it.title }.filter { it.isNotBlank() }
            // First and last segment of each title, cut at the first ", "
            val head = titles.flatMap { t ->
                val parts = t.split(separators)
                // For "Inbox - Mail" this yields "Inbox" and "Mail". A title without separators
                // contributes only itself.
                listOfNotNull(parts.first(), parts.last().takeIf { parts.size > 1 })
                    .map { it.substringBefore(", ").trim() }.distinct()
            }
            val mostCommon = head.groupingBy { it }.eachCount().maxByOrNull { it.value }
            // For 5 titles in which "Mail" appears 3 times, 3*2 >= 5 holds, so the label is
            // "Mail". If no segment qualifies, "news.example.org" yields "News".
            val label = mostCommon?.takeIf { it.key.length in 2..40 && it.value * 2 >= titles.size && it.value >= 2 }?.key
                ?: host.substringBefore('.').replaceFirstChar { ch -> ch.uppercase() }
            memory.putOffer("Open $label", "public", Action(Action.Kind.Open, "https://$top/", null, null), emptyList(), Origin.Local, null)
        }
    }

    companion object {
        /**
         * Matches a dash, en dash, em dash, pipe, middle dot or colon surrounded by whitespace.
         */
        val separators = "\\s+[-\u2013\u2014|\u00b7:]\\s+".toRegex()
        val OFFER_KINDS = setOf(Action.Kind.Open, Action.Kind.Search, Action.Kind.Command)
        private const val MAX_TEXT = 1000
        private const val MAX_ACTION_FIELD = 4000
    }
}
