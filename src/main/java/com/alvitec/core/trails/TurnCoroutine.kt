/*
 * Runs one organize turn for a process: it builds or resumes a vault conversation, sends it
 * through Runner once, decodes the answer as VaultOutput and merges that into the stored work
 * before saving. Organize holds the shared state: jobs, runs and workingIds lose this process on
 * every exit path, and any error is saved into the current work. Text queued in waiting during the
 * turn is joined with newlines and starts the next turn, unless the turn was stopped or the
 * process no longer exists.
 */
package com.alvitec.core.trails

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.agents.Conversation
import com.alvitec.core.agents.Ending
import com.alvitec.core.agents.Journal
import com.alvitec.core.agents.Runner
import com.alvitec.core.backend.WireJson
import com.alvitec.core.memory.Origin
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.VaultData
import com.alvitec.core.vault.VaultOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/** Body of [Organize.turn]'s coroutine. */
class TurnCoroutine(
    private val work: OrganizeWork,
    private val organize: Organize,
    private val first: Boolean,
    private val words: String,
    private val process: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val vault = organize.vault
        val waiting = organize.waiting
        val notes = organize.notes
        val workingIds = organize.workingIds
        val runs = organize.runs
        val jobs = organize.jobs
        val processes = organize.processes
        var error: String? = null
        try {
            // Work without refs numbers the catalog from i1.
            val refs = work.refs.ifEmpty {
                // For example, three catalog items become i1, i2 and i3, each mapped to its item
                // id.
                vault.items().mapIndexed { index, meta -> ("i${index + 1}") to meta.id }.toMap()
            }
            // This reverse map from id to ref labels the items sent to the model and decides which
            // vault items count as known.
            val names = refs.entries.associate { (ref, id) -> id to ref }
            var apps = work.apps
            // A new conversation is built only when the work has none, and in that case apps is
            // replaced by the fetched list keyed by package.
            var conversation: Conversation = work.conversation ?: run {
                val known = vault.items().filter { names.containsKey(it.id) }
                // Earlier requests of this process are sent without the current words, so the
                // request does not appear twice.
                val told = (processes[process]?.told ?: emptyList()).filterNot { it == words }
                // A failed app lookup gives an empty list instead of failing the turn.
                val fetched = runCatching { organize.apps(known) }.getOrDefault(emptyList())
                val installed = fetched.take(300)
                apps = installed.associate { it.`package` to it.name }
                Conversation(
                    "vault",
                    Organize.FEATURE,
                    WireJson.encodeToJsonElement(
                        VaultData.serializer(),
                        VaultData().apply {
                            items = known.map { it to names.getValue(it.id) }
                            this.told = told
                            request = words
                            this.apps = installed
                        },
                    ),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    null,
                    emptyList(),
                )
            }
            val runner = Runner(organize.relay, QaQueueDb(), { organize.offset(organize.now()) })
            // The journal keeps the latest conversation for saving.
            val journal = object : Journal {
                override fun turned(turn: Conversation) { conversation = turn }
                override fun progressed(progress: Conversation) { conversation = progress }
            }
            val ending = if (first) runner.run(
                conversation,
                Organize.NoScope,
                journal,
                1,
            ) else runner.tell(
                conversation,
                listOfNotNull(words),
                Organize.NoScope,
                journal,
                1,
            )
            // Any ending other than Answered, a missing output or one that fails to decode becomes
            // null.
            val output = when (val answered = ending as? Ending.Answered) {
                null -> null
                else -> answered.output?.let { value ->
                    runCatching { WireJson.decodeFromJsonElement(VaultOutput.serializer(), value) }.getOrNull()
                }
            }
            if (output == null) {
                error = "Can't reach Lumenote"
                // Returning here still runs finally, which saves this error and emits a notice.
                return
            }
            // The work is read again after the model answers, so changes saved in the meantime are
            // kept. A null result drops this answer.
            val fresh = organize.work(process) ?: return
            // Once work is whole it stays whole, and a first turn becomes whole when the model
            // returns any offers.
            val whole = fresh.whole || (first && output.offers.isNotEmpty())
            val proposal = (fresh.proposal ?: Proposal()).patched(output, { refs[it] }, apps.keys)
            // Only a first, whole turn removes ignored entries, checked against the current vault
            // items.
            val checked = if (first && whole) proposal.without(organize.ignored(), vault.items().associateBy { it.id }) else proposal
            for (offer in output.offers) organize.memory.putOffer(
                offer.title,
                offer.icon.ifBlank { "open_in_browser" },
                offer.action,
                offer.aliases,
                Origin.Import,
                null,
            )
            val moved = fresh.copy(proposal = checked, conversation = conversation, refs = refs, whole = whole, apps = apps)
            organize.save(
                moved.copy(
                    choices = Organize.switched(organize, moved, output.switches, { refs[it] }),
                    ended = null,
                ),
                process,
            )
        } catch (reason: CancellationException) {
            // A stop is saved without a notice and does not start queued text. The exception is
            // rethrown so that cancellation still propagates.
            error = "Stopped"
            throw reason
        } finally {
            jobs.remove(process)
            runs.update { it - process }
            workingIds.update { it - process }
            if (error != null) organize.work(process)?.let { current ->
                organize.save(current.copy(ended = error), process)
                if (error != "Stopped") notes.tryEmit(Organize.Notice(process, error, "cloud_off"))
            }
            val pending = waiting.remove(process)
            // Queued text starts a new turn only while the process is still registered.
            if (error != "Stopped" && pending != null && processes[process] != null) organize.turn(process, pending.joinToString("\n"))
        }
    }
}
