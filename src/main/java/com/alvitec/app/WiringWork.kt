/*
 * Runs one chore against the wiring, picked by the classId fixed at construction, when invoked as
 * a suspend block. Id 0 restores tasks: it forgets private ones, relaunches running ones, starts
 * the mode loop and publishes. Id 1 rebuilds the "vault" search index from the vault's entries. Id
 * 2 builds a map from file name to text for a backup and returns it. Id 3 clears the pressing
 * prompt, and any other id touches the voice. Every branch except id 2 returns Unit.
 */
package com.alvitec.app

import com.alvitec.core.agents.TaskData
import com.alvitec.core.agents.TaskState
import com.alvitec.core.backend.WireJson
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Lead
import com.alvitec.core.system.Backup
import com.alvitec.core.system.BackupInfo
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.passwordsDoc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray

/** Chores run against the wiring: task restore, vault indexing, backup export, prompt reset and voice touch. */
class WiringWork(private val wiring: Wiring, private val classId: Int) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (classId) {
            0 -> {
                val tasks = wiring.tasks
                // Private tasks are dropped; an unreadable input counts as not private.
                for (task in tasks.q.tasksIn(TaskState.entries.map { it.key }).executeAsList()) {
                    val priv = runCatching { WireJson.decodeFromString(TaskData.serializer(), task.input).isPrivate }.getOrDefault(false)
                    if (priv) tasks.forget(task.id)
                }
                // Tasks still marked running are started again.
                val running = tasks.q.tasksIn(listOf("running")).executeAsList()
                for (task in running) tasks.launch(task, true)
                // runModes is launched on tasks.scope, not the invoking scope, so invoke returns
                // without waiting for it.
                tasks.scope.launch { tasks.runModes() }
                tasks.publish()
            }
            // The vault: the Passwords doc first, then every entry as a search doc.
            1 -> {
                val index = wiring.index
                val all = wiring.vault.items()
                val passwords = listOf(passwordsDoc)
                val docs = all.map { m ->
                        val icon = m.verifiedSites.firstOrNull() ?: m.sites.firstOrNull()?.site
                        val detail = when (m.kind) {
                            Kind.Login -> m.username
                            Kind.Card, Kind.Identity -> m.hint
                            Kind.Note -> ""
                        }
                        // A password with username "ana" gives "Passwords · ana"; a note's empty
                        // detail is filtered out, leaving just "Passwords".
                        val sub = listOf("Passwords", detail).filter { !it.isBlank() }.joinToString(" · ")
                        // App-only sites get the kind's icon instead of a site glyph.
                        val site = icon?.takeUnless { it.startsWith("androidapp://") }
                        // A null icon also falls through to the kind's icon.
                        val key = if (site != null) Lead.Site(site) else Lead.Icon(
                            when (m.kind) {
                                Kind.Login -> "key"
                                Kind.Card -> "credit_card"
                                Kind.Identity -> "badge"
                                Kind.Note -> "description"
                            },
                        )
                        // Search words: username, group, service, kind, tags and every bound site.
                        val words = (
                            listOf(m.username, m.group.orEmpty(), m.service.orEmpty(), m.kind.key) +
                                m.tags + m.sites.map { it.site }).filter { !it.isBlank() }.joinToString(" ")
                        // Last use, or the last update for an entry never used.
                        Doc(
                            m.id, m.title,
                            sub,
                            key, words,
                            m.used.takeIf { it > 0L } ?: m.updated,
                        )
                    }
                // Replaces the whole "vault" set, so entries no longer in the vault leave the
                // index.
                index.replace("vault", passwords + docs)
            }
            // The backup: every table's rows as `<table>.json`, the custom pages' files, and the backup header.
            2 -> {
                val b = wiring.backup
                val json = Backup.json
                // LinkedHashMap keeps insertion order: table files in TABLES order, then custom
                // pages, then backup.json last.
                val out = LinkedHashMap<String, String>()
                val tables = Backup.TABLES.associateWith { b.rows(it) }
                for ((table, rs) in tables) out["$table.json"] = json.encodeToString(JsonArray.serializer(), JsonArray(rs))
                // getValue throws NoSuchElementException unless TABLES contains "custom_page";
                // rows with no id text, or whose file read returns null, add no entry.
                for (r in tables.getValue("custom_page")) Backup.text("id", r)?.let { f -> b.files.read(f)?.let { out["custom/$f.html"] = it } }
                out["backup.json"] = json.encodeToString(
                    BackupInfo.serializer(),
                    BackupInfo(4, "0.1.38", java.lang.System.currentTimeMillis()),
                )
                return out
            }
            3 -> wiring.prompts.pressing.value = null
            else -> wiring.voice.touched()
        }
        return Unit
    }
}
