/*
 * Runs the password-tidying flow for a Passwords process: it starts or reuses a run, records typed
 * instructions, tracks turns in flight, and builds the pane's row, status and review from a JSON
 * work record stored on the process. Every change goes through save(), which re-encodes an
 * OrganizeWork and hands it to Processes; work() decodes it back behind a one-entry cache. A turn
 * registers the process in runs and workingIds, saves the message, then launches a job that frees
 * the slot and replays any words queued meanwhile. The review walks the proposal's rounds in
 * order, and next() advances through them until finish() ends the process.
 *
 * Holds the organize pass's fixed tool scope and the small value types for its notices and running
 * state.
 */
package com.alvitec.core.trails

import com.alvitec.core.agents.ToolScope
import com.alvitec.core.backend.WireJson
import com.alvitec.core.memory.Memory
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.system.Settings
import com.alvitec.core.vault.AfterGroup
import com.alvitec.core.vault.AfterItem
import com.alvitec.core.vault.Bar
import com.alvitec.core.vault.Choices
import com.alvitec.core.vault.DeleteGroup
import com.alvitec.core.vault.DeleteRow
import com.alvitec.core.vault.Edit
import com.alvitec.core.vault.EditGroup
import com.alvitec.core.vault.EditKind
import com.alvitec.core.vault.EditRow
import com.alvitec.core.vault.Holds
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.ItemRef
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.MergePlan
import com.alvitec.core.vault.OwnIdentity
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.Reviews
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.RoundChip
import com.alvitec.core.vault.Rounds
import com.alvitec.core.vault.Switch
import com.alvitec.core.vault.Applied
import com.alvitec.core.vault.Change
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.VaultApp
import com.alvitec.core.relay.applyOrganizeChanges
import com.alvitec.core.vault.Vault
import com.alvitec.core.vault.YouRow
import com.alvitec.core.vault.plural
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import java.util.Locale

/**
 * Drives Passwords's Organize run.
 */
class Organize(
    internal val processes: Processes,
    internal val vault: Vault,
    private val organizer: Any?,
    internal val memory: Memory,
    internal val settings: Settings,
    internal val relay: ModelRelay,
    private val mode: StateFlow<Mode>,
    internal val scope: CoroutineScope,
    internal val offset: (Long) -> String,
    internal val apps: (List<ItemMeta>) -> List<VaultApp>,
) {

    /**
     * Wall-clock source in milliseconds, kept as a function so reads happen at call time.
     */
    internal val now: () -> Long = { System.currentTimeMillis() }
    /**
     * Supplies the since stamp of each Running entry and of the Looking status built when a record
     * has no proposal yet.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }
    internal val applyOn: CoroutineDispatcher = Dispatchers.Default

    /**
     * Holds the most recently launched turn job per process id; a new turn for the same id
     * replaces the earlier entry.
     */
    internal val jobs = LinkedHashMap<String, Job>()

    /** Follow-ups arriving while the model is still looking. */
    internal val waiting = LinkedHashMap<String, MutableList<String>>()

    /**
     * One entry per process with a turn in flight; while an id is here, turn() queues new words
     * instead of starting another turn, and status() reports Looking or Changing from the entry.
     */
    internal val runs = MutableStateFlow<Map<String, Running>>(emptyMap())
    val running: StateFlow<Map<String, Running>> = runs.asStateFlow()
    /**
     * Ids of processes whose proposal is being applied; turn() refuses to run for them and
     * status() reports Applying ahead of the stored record.
     */
    internal val applyingNow = MutableStateFlow<Set<String>>(emptySet())
    val applying: StateFlow<Set<String>> = applyingNow.asStateFlow()
    /**
     * Updated in step with runs: added after the runs entry is placed and removed when the turn's
     * job ends.
     */
    internal val workingIds = MutableStateFlow<Set<String>>(emptySet())

    /** The tool scope of the organize pass: owned by "passwords", with no tabs, ignoring progress. */
    object NoScope : ToolScope {
        /**
         * Progress text and opened URLs are dropped, so tools run in this scope report nothing.
         */
        override fun doing(what: String) {}

        override fun getOwner(): String = "passwords"

        override fun getTabs(): List<String> = emptyList()

        override fun opened(url: String) {}
    }

    /** A notice for an organize process. */
    data class Notice(val process: String, val text: String, val icon: String, val applied: Boolean = false)

    /**
     * tryEmit never suspends; if a collector has fallen four notices behind, the emit fails and
     * that notice is lost, and with no collector at all it is dropped.
     */
    val notes = MutableSharedFlow<Notice>(extraBufferCapacity = 4)
    val notices: SharedFlow<Notice> = notes.asSharedFlow()

    /**
     * words is null for the opening look, the message for a changing turn, and empty for a later
     * turn given no words; first marks the opening turn.
     */
    data class Running(val words: String?, val since: Long, val first: Boolean)

    /** Cache keyed by the raw string so we re-decode only when the record changes. */
    @Volatile
    private var decoded: Pair<String, OrganizeWork?>? = null

    /** The pane's Passwords row, or null. */
    fun row(): OrganizeRow? {
        // Only the oldest live Passwords process gets a row; any other live run is not shown here.
        val id = current() ?: return null
        return when (val s = status(id)) {
            is OrganizeStatus.Looking -> OrganizeRow(id, "Looking through your passwords", false, s.since)
            is OrganizeStatus.Changing -> {
                // Only the part before the first " · " is shown.
                val label = "Changing the proposal \u00b7 \u201c${s.words}\u201d"
                // The label always contains the separator, so this always finds it and the row
                // reads just "Changing the proposal", without the quoted words.
                val sep = label.indexOf(" \u00b7 ")
                val clipped = if (sep != -1) label.substring(0, sep) else label
                OrganizeRow(id, clipped, false, s.since)
            }
            // Applying and ended rows carry no start time, so the pane has nothing to count from
            // for them.
            OrganizeStatus.Applying -> OrganizeRow(id, "Applying\u2026", false, null)
            is OrganizeStatus.Ended -> OrganizeRow(id, s.text, false, null)
            // Only the Ready row is marked true in its third field; every other status builds its
            // row with false.
            OrganizeStatus.Ready -> {
                val w = work(id)
                // A record that fails to decode still shows plain "Ready".
                val label = if (w == null) {
                    "Ready"
                } else {
                    val r = review(id)?.round
                    // A null round means the review had no round left to show, or there was no
                    // review at all.
                    if (r == null) {
                        "Nothing left to tidy up"
                    } else {
                        val title = r.title
                        // Once any round is done, the row names the round now showing instead of
                        // counting what is left.
                        if (w.done.isNotEmpty()) {
                            "$title next"
                        } else if (w.proposal != null) {
                            // Counts come from the whole proposal through Rounds. For example, 2
                            // duplicates, 1 delete and 3 names give "Ready · 2 duplicates, 1 to
                            // delete, 3 names".
                            val counts = rounds(w)
                            val dups = counts.count(Round.Duplicates)
                            val duplicates = if (dups > 0) "$dups duplicate${if (dups == 1) "" else "s"}" else null
                            val deletes = counts.count(Round.Delete)
                            val deleting = if (deletes > 0) "$deletes to delete" else null
                            val sites = counts.count(Round.Sites)
                            val sending = if (sites > 0) "$sites sites, apps and usernames" else null
                            val names = counts.count(Round.Names)
                            val renaming = if (names > 0) "$names name${if (names == 1) "" else "s"}" else null
                            // Groups are counted by distinct target name, so five moves into two
                            // groups read "2 groups".
                            val groups = counts.edits(Round.Groups)
                                .filter { it.kind == EditKind.Group }
                                .mapNotNull { it.value }
                                .toSet()
                            val grouping = if (groups.isNotEmpty()) "${groups.size} group${if (groups.size == 1) "" else "s"}" else null
                            val body = listOfNotNull(duplicates, deleting, sending, renaming, grouping)
                                .joinToString(", ").ifEmpty { null }
                            // If every count is zero, the row falls back to the showing round's
                            // title.
                            if (body != null) "Ready \u00b7 $body" else "Ready \u00b7 $title"
                        } else {
                            "Ready \u00b7 $title"
                        }
                    }
                }
                OrganizeRow(id, label, true, null)
            }
        }
    }

    /** The first live Passwords run, or null. */
    fun current(): String? {
        // Processes.of is taken to list runs oldest first; the first entry is the run the pane
        // follows.
        val oldest = processes.of(ProcessKind.Passwords).firstOrNull()
        return oldest?.id
    }

    /** Start a run, or hand the instruction to the one already live. */
    fun start(task: String): String {
        // At most one Passwords run is started through here; later calls feed the live one.
        val existing = current()
        if (existing != null) {
            // A blank task only returns the live id; it is never sent as a turn.
            if (task.isNotBlank()) ask(existing, task)
            return existing
        }
        val id = processes.start(ProcessKind.Passwords, listOf(task))
        // The first record has no proposal, default choices and empty collections, plus a flag
        // taken from whether the task was blank.
        save(
            OrganizeWork(null, Choices(), null, emptyMap(), null, null, task.isBlank(), emptySet(), null, null, emptyMap()),
            id,
        )
        // A blank task becomes a null message, which makes the first turn an opening look with no
        // words.
        turn(id, task.ifBlank { null })
        return id
    }

    /** Type into a run: the words are recorded as told, then taken as a turn. */
    fun ask(processId: String, text: String) {
        // Blank input is ignored entirely: nothing is recorded and no turn is taken.
        if (text.isBlank()) return
        val record = processes.get(processId)
        if (record != null) {
            val told = record.told
            // The text is trimmed and dropped when the same line was already told, so repeats are
            // not stored twice but still start a turn below.
            val fresh = listOf(text).map { it.trim() }
                .filter { it.isNotEmpty() && !told.contains(it) }
                .distinct()
            if (fresh.isNotEmpty()) {
                // Only the last 50 lines told are kept.
                val json = WireJson.encodeToString(Processes.strings, (told + fresh).takeLast(50))
                // The told list is kept as JSON and capped at its last 50 entries; bumping tick
                // lets watchers of Processes see the change.
                processes.q.setTold(json, processes.now(), processId)
                processes.tick.value = processes.tick.value + 1
            }
        }
        // The turn runs even when no process record was found; turn() then stops at its own work()
        // lookup.
        turn(processId, text.trim())
    }

    /**
     * Decodes the stored work JSON, or returns null when the process or its work is missing or the
     * JSON fails to decode.
     */
    fun work(processId: String): OrganizeWork? {
        val str = processes.get(processId)?.work ?: return null
        val cached = decoded
        // The cache holds one entry keyed by the raw string, so a repeat read of an unchanged
        // record skips decoding, while reading another process decodes again.
        if (cached != null && cached.first == str) return cached.second
        val result = runCatching {
            WireJson.decodeFromString(OrganizeWork.serializer(), str)
        }.getOrNull()
        // A failed decode is cached as null too, so the same bad string is not parsed again.
        decoded = str to result
        return result
    }

    /** The pane's read of this run: the rounds, the one showing, its rows and its bar. */
    fun review(processId: String): Review? {
        // Builds the pane's read from the decoded work, the vault's items and the run's status;
        // returns null when the record can't be read.
        val w = work(processId) ?: return null
        val done = w.done
        val proposal = w.proposal
        val them = you(w)
        // Nothing to show yet: no proposal and no you-row to pick.
        if (proposal == null && (them.isEmpty() || done.contains(Round.You))) return null

        // Waiting words depend on the live status, so a review built during a turn shows what the
        // run is busy with.
        val words = when (status(processId)) {
            is OrganizeStatus.Changing -> "Waiting for AlviTec to change the proposal"
            is OrganizeStatus.Looking -> "Waiting for AlviTec to finish looking"
            OrganizeStatus.Applying -> "Applying"
            else -> null
        }
        val metas = vault.items()
        // Without a proposal an empty one stands in, which leaves only the You round able to be
        // pending.
        val rounds = Rounds(proposal ?: Proposal(), w.choices, metas)
        // Waiting words only matter once there is a proposal to wait on.
        val keptWords = if (proposal != null) words else null
        // The owner's email, when the vault yields one, is used to flag username guesses that
        // match it.
        val repeatedName = OwnIdentity.email(metas)
        val apps = w.apps
        val gone = rounds.gone
        val plans = rounds.plans
        val byId = rounds.byId
        val zones = offset

        // Pending rounds are those with work left and not yet done; the You round counts only when
        // there are identities to pick from.
        val pending = Reviews.pending(rounds, them.isNotEmpty(), done)
        // Chips list rounds in enum order, pending or already done, with each round's count and
        // whether it is still pending.
        val chips = Round.entries.filter { pending.contains(it) || done.contains(it) }.map { r ->
            RoundChip(r, rounds.count(r), pending.contains(r))
        }
        // The saved round is kept only while it is still pending; otherwise the first pending
        // round shows.
        val showing = w.round?.takeIf { pending.contains(it) } ?: pending.firstOrNull()

        // A status you can point at: what is on screen, what is left.
        var bar = when (showing) {
            null -> Bar("Nothing left to tidy up", null, null, true)
            Round.You -> {
                val mine = them.firstOrNull { it.chosen }
                if (mine != null) Bar("Use \u201c${mine.title}\u201d as you", null, null, true)
                else Bar("Pick which one is you", null, "Pick one above", false)
            }
            else -> {
                val verb = rounds.verb(showing, false)
                val choices = rounds.choices
                val needs = if (showing == Round.Duplicates)
                    // Only merges still checked and still waiting on a password choice are
                    // counted; unchecked ones need nothing.
                    plans.count { it.needsChoice && !choices.off.contains(it.merge.key) }
                else 0
                // For example, needs = 1 gives "1 needs a password choice" and needs = 3 gives "3
                // need a password choice".
                val more = if (needs > 0) "$needs need${if (needs == 1) "s" else ""} a password choice" else null
                when {
                    // A verb from Rounds means something is checked and ready to act on; it leads
                    // the bar, with any pending password choices as extra text.
                    verb != null -> Bar(verb, more, null, true)
                    needs == 0 -> Bar("Keep all as they are", null, null, true)
                    plans.any { choices.off.contains(it.merge.key) } ->
                        Bar("Keep the unchecked ones as they are", more, null, true)
                    else -> Bar(more!!, null, "Open a merge to choose the password that stays", false)
                }
            }
        }
        // While a turn or an apply is under way, the waiting words take the third field and the
        // bar's last field turns false, whatever the round allowed.
        if (keptWords != null) {
            bar = Bar(bar.text, bar.more, keptWords, false)
        }

        val blurb = when (showing) {
            null -> null
            Round.You -> "Words like \u201center my email\u201d fill from this one."
            Round.Duplicates -> "Each checked merge becomes one item, and its copies go to Passwords Trash for 30 days. Unchecked ones stay as they are and aren't suggested again."
            Round.Delete ->
                "Checked items go to Passwords Trash for 30 days. Unchecked ones stay as they are and aren't suggested again."
            Round.Sites ->
                "So AlviTec can offer these logins where they sign in, on sites and in apps. " +
                    "A new site is trusted once you tap \u201cSign in as \u2026\u201d there, an app once you fill the login in it. " +
                    "Unchecked ones stay as they are and aren't suggested again."
            Round.Names -> "Checked items get the new name. Unchecked ones keep theirs and aren't suggested again."
            Round.Groups -> "Your passwords by group as they will be. Unchecked moves and tags stay as they are and aren't suggested again."
        }

        // The review starts with every row list empty; the branch below fills only the lists of
        // the round that is showing.
        var review = Review(
            chips, showing, blurb, null,
            emptyList<Any>(), emptyList<Any>(), emptyList<Any>(), emptyList<Any>(), emptyList<Any>(),
            null, bar,
        )

        when (showing) {
            null -> {}
            // The You round shows the identity rows from you(), with the current choice marked.
            Round.You -> review = review.copy(you = them)
            Round.Duplicates -> {
                val merges = plans.map { plan -> Reviews.mergeRow(plan, rounds, zones) }
                review = review.copy(
                    all = Reviews.state(merges.map { it.on || it.undecided }),
                    merges = merges,
                )
            }
            Round.Delete -> {
                // Delete rows come grouped by category in the order Rounds gives them; a row is
                // checked when its id is in the deleting set.
                val deletes = rounds.deletes.map { (category, ms) ->
                    val rows = ms.map { meta ->
                        val line2 = listOfNotNull(
                            meta.username.ifBlank { null },
                            when (meta.kind) {
                                Kind.Login -> if (meta.has.contains(Holds.Password)) "password" else "no password"
                                Kind.Card -> "card"
                                Kind.Identity -> "identity"
                                Kind.Note -> "note"
                            },
                            if (meta.has.contains(Holds.Passkey)) "passkey" else null,
                            if (meta.has.contains(Holds.Totp)) "2-step code" else null,
                            if (meta.has.contains(Holds.Notes) && meta.kind != Kind.Note) "notes" else null,
                            if (meta.has.contains(Holds.Hidden)) "hidden field" else null,
                            meta.sites.firstOrNull()?.site ?: "no site",
                        ).joinToString(" \u00b7 ")
                        DeleteRow("delete:${meta.id}", rounds.deleting.contains(meta.id), Reviews.ref(meta), line2)
                    }
                    DeleteGroup(category, rows)
                }
                review = review.copy(
                    all = Reviews.state(deletes.flatMap { it.items }.map { it.on }),
                    deletes = deletes,
                )
            }
            Round.Sites, Round.Names -> {
                val edits = rounds.edits(showing)
                // Edits are grouped by kind and the groups ordered by the kind's declared order.
                val groups = edits.groupBy { it.kind }
                    .toList()
                    .sortedBy { it.first.ordinal }
                    .map { (kind, es) ->
                        // Sites names its groups only when it holds more than one kind.
                        val heading = if (showing == Round.Sites && edits.map { it.kind }.distinct().size > 1) {
                            when (kind) {
                                EditKind.Site -> "Sites"
                                EditKind.Username -> "Usernames"
                                EditKind.App -> "Apps"
                                else -> "Services"
                            }
                        } else {
                            null
                        }
                        val rows = es.mapNotNull { edit ->
                            val meta = byId[edit.item] ?: return@mapNotNull null
                            val value = edit.value
                            val title = meta.title
                            // Each row's check comes from the current choices through Rounds, so
                            // toggles show without rebuilding the proposal.
                            val on = rounds.on(edit.key)
                            when (edit.kind) {
                                EditKind.Name ->
                                    EditRow(edit.key, edit.kind, on, Reviews.ref(meta), value ?: "", "was \u201c$title\u201d", null)
                                EditKind.Site -> {
                                    val ref = Reviews.ref(meta)
                                    EditRow(
                                        edit.key, edit.kind, on, ItemRef(ref.id, ref.title, ref.username, value),
                                        title, "adds $value", null,
                                    )
                                }
                                EditKind.Username -> {
                                    // The email match ignores case; any other username is offered
                                    // only as a guess.
                                    val guess = if (repeatedName != null && value.equals(repeatedName, ignoreCase = true))
                                        "probably your email" else "a guess"
                                    EditRow(edit.key, edit.kind, on, Reviews.ref(meta), title, "$value \u00b7 $guess", null)
                                }
                                EditKind.App -> {
                                    // The app's readable label comes from the apps lookup; an
                                    // unknown package shows its own value as the label.
                                    val label = value?.let { apps[it] } ?: value
                                    EditRow(
                                        edit.key, edit.kind, on, Reviews.ref(meta), title,
                                        "adds the $label app \u00b7 $value", edit.value,
                                    )
                                }
                                else -> {
                                    // Each service, with the sites the remaining items give it.
                                    val services = byId.values
                                        .filter { !gone.contains(it.id) }
                                        .mapNotNull { other ->
                                            val chosen = rounds.edits.firstOrNull {
                                                it.item == other.id && it.kind == EditKind.Service && rounds.on(it.key)
                                            }
                                            val service = if (chosen != null) chosen.value else other.service
                                            service?.let { it to other.sites.map { s -> s.site } }
                                        }
                                        .groupBy({ it.first }, { it.second })
                                        .mapValues { it.value.flatten().toSet() }
                                    EditRow(
                                        edit.key, edit.kind, on, Reviews.ref(meta), title,
                                        Reviews.line(edit, meta, on, services).text, null,
                                    )
                                }
                            }
                        }
                        // Rows within each group are sorted by item title.
                        EditGroup(heading, rows.sortedBy { it.title })
                    }
                review = review.copy(
                    all = Reviews.state(edits.map { rounds.on(it.key) }),
                    edits = groups,
                )
            }
            Round.Groups -> {
                val edits = rounds.edits(showing)
                val byItem = edits.groupBy { it.item }
                // The after view places every remaining login, plus any other item an edit in this
                // round touches.
                val placed = byId.values
                    .filter { !gone.contains(it.id) && (it.kind == Kind.Login || byItem.containsKey(it.id)) }
                    .map { meta ->
                        val mine = byItem[meta.id] ?: emptyList()
                        val move = mine.firstOrNull { it.kind == EditKind.Group && rounds.on(it.key) }
                        // A checked move wins; otherwise a login stays in its current group, and
                        // other kinds land in the ungrouped entry.
                        val group = if (move != null) move.value else if (meta.kind == Kind.Login) meta.group else null
                        val item = AfterItem(
                            Reviews.ref(meta),
                            mine.map { Reviews.line(it, meta, rounds.on(it.key), emptyMap()) },
                        )
                        Triple(meta, group, item)
                    }
                // Groups the proposal moves items into show even while empty.
                val named = edits.filter { it.kind == EditKind.Group }
                    .map { it.value }
                    .associateWith { emptyList<Triple<ItemMeta, String?, AfterItem>>() }
                val byGroup = placed.groupBy { it.second }
                val after = (named + byGroup).entries
                    .sortedWith(compareBy({ it.key == null }, { it.key }))
                    .map { (name, items) ->
                        val moves = edits.filter { it.kind == EditKind.Group && it.value == name }
                        // A group no edit moves items into counts as fully on, since there is
                        // nothing to uncheck there.
                        val state = if (moves.isEmpty()) true else Reviews.state(moves.map { rounds.on(it.key) })
                        AfterGroup(name, moves.map { it.key }, state, items.map { it.third }.sortedBy { it.item.title })
                    }
                // Only named groups that end up holding items are counted in the summary.
                val groupCount = after.count { it.name != null && it.items.isNotEmpty() }
                review = review.copy(
                    all = Reviews.state(edits.map { rounds.on(it.key) }),
                    groups = after,
                    groupsMeta = "${plural(placed.size, "item")} in ${plural(groupCount, "group")}",
                )
            }
        }

        // Chips are emptied when there is no proposal, so the pane shows only the You pick without
        // the round strip.
        return if (proposal == null) review.copy(chips = emptyList<RoundChip>()) else review
    }

    // ── Choices ────────────────────────────────────────────────────────────────

    fun rounds(w: OrganizeWork): Rounds {
        // A missing proposal is treated as an empty one, so counts and plans come out empty rather
        // than null.
        val proposal = w.proposal ?: Proposal()
        return Rounds(proposal, w.choices, vault.items())
    }

    fun edits(w: OrganizeWork): List<Edit> {
        // Edits are worked out against the vault's current items; none exist before a proposal
        // arrives.
        val p = w.proposal ?: return emptyList()
        val metas = vault.items().associateBy { it.id }
        return p.edits(metas)
    }

    /**
     * Finds the merge with this key and plans it against the record's choices; returns null
     * without a proposal, without merges, or when no merge has the key.
     */
    fun plan(w: OrganizeWork, key: String): MergePlan? {
        val metas = vault.items().associateBy { it.id }
        val proposal = w.proposal ?: return null
        val merges = proposal.merges ?: return null
        val m = merges.firstOrNull { it.key == key } ?: return null
        return MergePlan.of(m, w.choices, metas)
    }

    /**
     * With checked true, merges still waiting on a password choice are left out so they are never
     * switched on; with false, every merge key is returned.
     */
    fun mergeKeys(w: OrganizeWork, checked: Boolean): List<String> =
        rounds(w).plans.filter { !(checked && it.needsChoice) }.map { it.merge.key }

    fun ignored(): Set<String> {
        // Ignored keys are stored as a JSON set under this settings key; a missing or unreadable
        // value reads as empty.
        val stored = settings.get("organize_ignored") ?: return emptySet()
        return runCatching { WireJson.decodeFromString(IGNORED_SET, stored) }.getOrNull() ?: emptySet()
    }

    // ── Progress ───────────────────────────────────────────────────────────────

    /** The pane's word for a run. */
    fun status(processId: String): OrganizeStatus {
        // A turn in flight outranks everything, including an apply and the stored ended text.
        runs.value[processId]?.let {
            val since = it.since
            val words = it.words
            // A changing turn is one given words; no words means the opening look.
            return if (it.first || words == null) OrganizeStatus.Looking(since, words)
            else OrganizeStatus.Changing(words, since)
        }
        if (processId in applyingNow.value) return OrganizeStatus.Applying
        // An unreadable or missing record is shown as ended with no proposal.
        val w = work(processId) ?: return OrganizeStatus.Ended("Can't reach AlviTec", false)
        val ended = w.ended
        val has = w.proposal != null
        return when {
            ended != null -> OrganizeStatus.Ended(ended, has)
            // With no proposal and no turn running, the run still reads as looking, stamped with
            // the current time on every call.
            !has -> OrganizeStatus.Looking(clock(), null)
            else -> OrganizeStatus.Ready
        }
    }

    // ── The turn ───────────────────────────────────────────────────────────────

    fun turn(processId: String, message: String?) {
        // A proposal being applied can't change.
        if (processId in applyingNow.value) {
            // The notice is not kept, and the message is neither queued nor saved.
            notes.tryEmit(Notice(processId, "Applying \u00b7 this proposal can't change now", "key", false))
            return
        }
        if (runs.value.containsKey(processId)) {
            // The model is still looking: hold the words for after the look.
            if (message != null) waiting.getOrPut(processId) { mutableListOf() }.add(message)
            return
        }
        // Without a readable work record there is nothing to turn, and the call does nothing.
        val work = work(processId) ?: return

        // When the current mode disallows organizing, the run is ended with a reason and the
        // message is still saved as its words.
        if (!mode.value.allows(Activity.Organize, true)) {
            save(work.copy(ended = "Organizing needs AlviTec's models", words = message), processId)
            notes.tryEmit(Notice(processId, "Organizing needs AlviTec's models", "cloud_off", false))
            return
        }
        // The first turn of a run is the one whose record has no conversation yet.
        val opening = work.conversation == null

        // Compare-and-set retry: another caller may replace the map between the read and the
        // write, so the new map is rebuilt from the latest value until the swap succeeds.
        while (true) {
            val current = runs.value
            val next = if (current.isEmpty()) {
                // An empty map is replaced by a one-entry map; later additions copy it into a
                // LinkedHashMap, so runs keep the order they started in.
                java.util.Collections.singletonMap(
                    processId,
                    Running(
                        words = when {
                            // Non-blank words make a changing turn, the opening look has no words,
                            // and a later turn without words gets an empty string.
                            !message.isNullOrBlank() -> message
                            opening -> null
                            else -> ""
                        },
                        since = clock(),
                        first = opening,
                    ),
                )
            } else {
                LinkedHashMap(current).apply {
                    put(
                        processId,
                        Running(
                            words = when {
                                !message.isNullOrBlank() -> message
                                opening -> null
                                else -> ""
                            },
                            since = clock(),
                            first = opening,
                        ),
                    )
                }
            }
            if (runs.compareAndSet(current, next)) break
        }
        while (true) {
            val current = workingIds.value
            // The same retry keeps concurrent turns from dropping each other's id.
            if (workingIds.compareAndSet(current, current + processId)) break
        }

        // Clears any earlier ended text so status() no longer reports Ended, and stores the
        // message as the words a retry sends again.
        save(work.copy(ended = null, words = message), processId)

        // The job runs the turn through TurnCoroutine, which frees the process's slot, then replays
        // any words queued while the turn was in flight as one new turn.
        val job = scope.launch {
            // The turn ends by freeing the run's slot; words held meanwhile start the next one.
            TurnCoroutine(work, this@Organize, opening, message ?: "", processId)(this)
        }
        jobs[processId] = job
    }

    fun choose(processId: String, transform: (OrganizeWork) -> Choices) {
        // Choices can change only once a proposal exists; before that the call does nothing.
        val w = work(processId) ?: return
        if (w.proposal == null) return
        save(w.copy(choices = transform(w)), processId)
    }

    /** Checks a merge unless it still waits on a password choice. */
    fun chosen(w: OrganizeWork, key: String, fallback: Choices): Choices {
        // The plan is built against the fallback choices, so a password chosen in fallback can
        // clear the merge's need for a choice.
        val plan = plan(w.copy(choices = fallback), key)
        // An unknown key leaves the record's own choices rather than the fallback.
        if (plan == null) return w.choices
        if (plan.needsChoice) return fallback
        return fallback.set(key, true)
    }

    /** Moves past [round] to the next pending one, or finishes when none is left. */
    fun next(processId: String, w: OrganizeWork, round: Round, said: String) {
        // Pending is recomputed from the current record, so rounds finished since the review was
        // built are skipped.
        val pending = Reviews.pending(rounds(w), you(w).isNotEmpty(), w.done)
        // Finishing needs a proposal; without one the run stays open even with nothing pending.
        if (pending.isEmpty() && w.proposal != null) {
            finish(processId, w, said)
            return
        }
        // Prefers the next pending round after this one in enum order, wrapping to the first
        // pending one; for example, leaving Names with only Delete pending moves back to Delete.
        val after = pending.firstOrNull { it.ordinal > round.ordinal }
        save(w.copy(round = after ?: pending.firstOrNull()), processId)
        notes.tryEmit(Notice(processId, said, "check", false))
    }

    /** The identities to pick "you" from, when a whole run finds more than one. */
    fun you(w: OrganizeWork): List<YouRow> {
        // The pick is offered only on whole runs and only when the vault holds two or more
        // identities.
        if (!w.whole) return emptyList()
        val identities = vault.items().filter { it.kind == Kind.Identity }
        if (identities.size < 2) return emptyList()
        // The current pick is the saved one, else the vault's own identity.
        val youId = w.you ?: vault.own()
        val unlocked = vault.unlocked()
        return identities.map { meta ->
            val email = if (unlocked) {
                runCatching { vault.open(meta.id).identity?.email }.getOrNull()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            // The hint is shown only when it is non-blank and differs from the title, so it never
            // repeats the row's name.
            val hint = meta.hint.takeIf { it.isNotBlank() }?.takeIf { it != meta.title }
            val line = listOfNotNull(hint, email).joinToString(" \u00b7 ").ifEmpty { null }
            YouRow(meta.id, meta.title, line, meta.id == youId)
        }
    }

    // ── State ──────────────────────────────────────────────────────────────────

    fun save(w: OrganizeWork, processId: String) {
        // Every change rewrites the whole record; the next work() call sees a new string and
        // decodes it afresh.
        val str = WireJson.encodeToString(OrganizeWork.serializer(), w)
        processes.setWork(processId, str)
    }

    /**
     * Ends the process and tells the pane. A whole run, or one ended without words,
     * says it tidied up and points at the first offer there is something to type for.
     */
    fun finish(processId: String, w: OrganizeWork, said: String?) {
        // The process is ended before the notice goes out; the notice is marked as one to keep.
        processes.end(processId)
        val text = if (w.whole || said == null) {
            // Points at the first offer that has a typed alias. For example, an offer titled "Fill
            // logins" with alias "fill" gives "Passwords tidied up · type “fill” to fill logins".
            val offer = w.proposal?.offers?.firstOrNull { it.aliases.isNotEmpty() }
            val clause = offer?.let {
                val verb = it.title.replaceFirstChar { c -> c.lowercase(Locale.ROOT) }
                " \u00b7 type \u201c${it.aliases.first()}\u201d to $verb"
            }
            "Passwords tidied up" + (clause ?: "")
        } else {
            said
        }
        notes.tryEmit(Notice(processId, text, "key", true))
    }

    // ── Applying ───────────────────────────────────────────────────────────────

    /** Applies [round] of [proposal] behind a vault unlock, as the pane's apply button does. */
    suspend fun doApply(processId: String, w: OrganizeWork, proposal: Proposal, round: Round) =
        applyOrganizeChanges(this, processId, proposal, w, round)

    /**
     * Applies the checked entries of [round] in [proposal] to the vault and says what was done;
     * the unchecked ones come back keyed by their choice key, to be ignored from now on. A merge
     * still waiting on a password choice is neither applied nor ignored. Throws VaultLocked when
     * an item can't be opened. It all runs in one vault batch, so a failure leaves no round half
     * applied.
     */
    fun apply(proposal: Proposal, w: OrganizeWork, round: Round): Applied = vault.batch {
        val rounds = Rounds(proposal, w.choices, vault.items())
        val unchecked = LinkedHashMap<String, String>()
        when (round) {
            Round.You -> {}
            Round.Duplicates -> rounds.plans.forEach { plan ->
                val key = plan.merge.key
                if (!rounds.on(key)) unchecked[key] = key
                else if (!plan.needsChoice) {
                    // The kept item takes the chosen password; its copies go to the trash.
                    val from = plan.password
                    if (from != null && from != plan.merge.keep) {
                        vault.open(from).password?.let { vault.change(plan.merge.keep, Change(password = it)) }
                    }
                    plan.merge.drop.forEach(vault::delete)
                }
            }
            Round.Delete -> rounds.deletes.flatMap { it.second }.forEach { meta ->
                val key = "delete:${meta.id}"
                if (rounds.on(key)) vault.delete(meta.id) else unchecked[key] = key
            }
            else -> {
                val edits = rounds.edits(round)
                edits.filter { !rounds.on(it.key) }.forEach { unchecked[it.key] = it.key }
                edits.filter { rounds.on(it.key) }.groupBy { it.item }.forEach { (id, mine) -> edit(id, mine) }
            }
        }
        Applied().apply {
            this.round = round
            text = rounds.verb(round, true) ?: "Kept all as they are"
            this.unchecked = unchecked
        }
    }

    /** Writes [edits] into item [id]: names, tags and services through a draft, the rest in place. */
    private fun edit(id: String, edits: List<Edit>) {
        val meta = vault.item(id) ?: return
        val of = { kind: EditKind -> edits.filter { it.kind == kind } }
        if (edits.any { it.kind in setOf(EditKind.Name, EditKind.Tag, EditKind.Untag, EditKind.Service) }) {
            val tags = meta.tags - of(EditKind.Untag).mapNotNull { it.value }.toSet() + of(EditKind.Tag).mapNotNull { it.value }
            val draft = Draft(
                meta.kind, of(EditKind.Name).firstOrNull()?.value ?: meta.title, meta.username, meta.group,
                tags.distinct(), meta.sites, of(EditKind.Service).firstOrNull()?.let { it.value } ?: meta.service,
                meta.fields, meta.signInWith, vault.open(id), meta.created, meta.passwordSince,
            )
            vault.edit(id, draft)
        }
        of(EditKind.Group).firstOrNull()?.let { vault.setGroup(id, it.value) }
        of(EditKind.Username).firstOrNull()?.let { vault.setUsername(id, it.value) }
        of(EditKind.Site).forEach { vault.addSite(id, "https://${it.value}") }
        of(EditKind.App).forEach { vault.addSite(id, "androidapp://${it.value}") }
    }

    companion object {
        val FEATURE = Feature.PASSWORDS

        /** Serializer for the ignored set kept in settings. */
        val IGNORED_SET = SetSerializer(String.serializer())

        /** Switch targets that name whole kinds of edits. */
        val KINDS: Map<String, Set<EditKind>> = mapOf(
            "names" to setOf(EditKind.Name),
            "groups" to setOf(EditKind.Group),
            "tags" to setOf(EditKind.Tag, EditKind.Untag),
            "services" to setOf(EditKind.Service),
            "sites" to setOf(EditKind.Site),
            "usernames" to setOf(EditKind.Username),
            "apps" to setOf(EditKind.App),
        )

        /**
         * Sets the choices each switch names, in order.
         *
         * A target is a whole round ("delete", "merges", "all"), a kind of edit,
         * a merge by its ref, or "<item> <kind>" / "<item> merge". A target that
         * resolves to nothing changes nothing.
         */
        fun switched(
            organize: Organize, work: OrganizeWork, directions: List<Switch>,
            itemIds: (String) -> String?,
        ): Choices = directions.fold(work.choices) { current, change ->
            val proposal = work.copy(choices = current).proposal
            // Keywords match case-insensitively, while a merge ref must match the trimmed target
            // exactly.
            val target = change.target.trim()
            val cycles: List<String> = when (target.lowercase(Locale.ROOT)) {
                "delete", "deletions", "deletes" ->
                    deleteKeys(work.copy(choices = current))

                "merges" ->
                    organize.mergeKeys(work.copy(choices = current), change.on)

                "all", "everything" ->
                    organize.mergeKeys(work.copy(choices = current), change.on) +
                        organize.edits(work.copy(choices = current)).map { it.key } +
                        deleteKeys(work.copy(choices = current))

                else -> {
                    val allowed = KINDS[target.lowercase(Locale.ROOT)]
                    // A merge ref is looked up only when the target isn't a kind keyword, so a
                    // kind name always means the kind.
                    val merge = if (allowed == null) proposal?.merges?.firstOrNull { it.ref == target } else null
                    when {
                        // A kind of edit.
                        allowed != null ->
                            organize.edits(work.copy(choices = current))
                                .filter { it.kind in allowed }
                                .map { it.key }

                        // A merge, named by its ref; one still waiting on a
                        // password choice is not checked.
                        merge != null ->
                            listOf(merge.key).filter { k ->
                                !change.on ||
                                    organize.plan(work.copy(choices = current), k)?.needsChoice != true
                            }

                        // "<item> <kind>" or "<item> merge": an item the lookup
                        // does not know maps to nothing.
                        else -> target.split(' ').let { parts ->
                            if (parts.size != 2) return@let null
                            // The target must be exactly two space-separated words; the first is
                            // resolved to an item id by the caller's lookup.
                            val id = itemIds(parts[0]) ?: return@let null
                            // For an item, "delete" is kept only when the proposal actually offers
                            // to delete it, and "merge" covers every merge that keeps or drops it,
                            // whether or not a password choice is still pending.
                            when (parts[1].lowercase(Locale.ROOT)) {
                                "delete", "deletes" ->
                                    listOf("delete:$id")
                                        .filter { it in deleteKeys(work.copy(choices = current)) }
                                "merge" ->
                                    proposal?.merges
                                        ?.filter { it.keep == id || it.drop.contains(id) }
                                        ?.map { it.key } ?: return@let null
                                else -> {
                                    // Singular and plural words are accepted for each kind; any
                                    // other word resolves to nothing.
                                    val want = when (parts[1].lowercase(Locale.ROOT)) {
                                        "name", "names", "title" -> setOf(EditKind.Name)
                                        "group", "groups" -> setOf(EditKind.Group)
                                        "tag", "tags" -> setOf(EditKind.Tag, EditKind.Untag)
                                        "username", "usernames" -> setOf(EditKind.Username)
                                        "site", "sites" -> setOf(EditKind.Site)
                                        "service", "services" -> setOf(EditKind.Service)
                                        "app", "apps" -> setOf(EditKind.App)
                                        else -> return@let null
                                    }
                                    organize.edits(work.copy(choices = current))
                                        .filter { it.item == id && it.kind in want }
                                        .map { it.key }
                                }
                            }
                        } ?: emptyList()
                    }
                }
            }
            // All collected keys are set to the switch's on value in one step.
            current.setAll(cycles, change.on)
        }

        /**
         * Delete keys take the form "delete:" plus the item id, across every delete category;
         * review rows use the same form.
         */
        fun deleteKeys(w: OrganizeWork): List<String> =
            (w.proposal?.deletes ?: emptyList()).flatMap { it.ids }.map { "delete:$it" }
    }
}
