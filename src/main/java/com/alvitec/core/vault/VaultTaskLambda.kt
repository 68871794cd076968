/*
 * Holds ten small jobs, and the id picks which one runs. Each job reads its inputs from the
 * untyped fields f0 and f1, and some also read the invoke argument. The caller must set f0 and f1
 * to the types the chosen case casts them to before invoke runs, or the cast throws a
 * ClassCastException. Most cases delete rows through a SQL driver and then notify the affected
 * table. The others build a new VideoRun, log a sign-in step, restore a backup, or format an item
 * summary. Cases with nothing to return yield Unit.
 */
package com.alvitec.core.vault

import android.net.Uri
import app.cash.sqldelight.Query
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.browser.Documents
import com.alvitec.app.system.CommandRouter
import com.alvitec.app.video.VideoRun
import com.alvitec.core.agents.Tasks
import com.alvitec.core.backend.WireJson
import com.alvitec.core.browser.Tab
import com.alvitec.core.memory.Memory
import com.alvitec.core.memory.Origin
import com.alvitec.core.request.Action
import com.alvitec.core.request.CommandCall
import com.alvitec.core.system.Backup
import com.alvitec.core.system.Qa
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VaultTaskLambda(val id: Int) : (Any?) -> Any? {
    /**
     * First captured input. Its expected type depends on id, like f1's.
     */
    var f0: Any? = null
    var f1: Any? = null
    override fun invoke(p1: Any?): Any? = when (id) {
        0 -> {
            val ids = f0 as List<String>
            val vault = f1 as Vault
            // For each id, the item row is deleted and its tags, sites, pending and grant-pending
            // entries and source rows are cleared too. Each driver delete is followed at once by a
            // notification for its table.
            ids.forEach { id ->
                vault.q.deleteItem(id)
                vault.q.clearTags(id)
                vault.q.clearSites(id)
                vault.q.clearPending(id)
                vault.q.clearGrantPending(id)
                vault.q.sqlDriver.execute(1677643270, "DELETE FROM vault_source WHERE item_id = ?", 1) {
                    bindString(0, id)
                }
                vault.q.notifyChanged(1677643270) { emit -> emit("vault_source") }
            }
        }
    
        1 -> {
            val result = f0 as Pair<Uri, String>?
            val fetching = f1 as Documents.Fetching
            val run = p1 as VideoRun
    
            // A stopped run is returned unchanged, so a result arriving after a stop is ignored.
            // Otherwise a non-null pair completes the run with progress 1 and a Saved entry built
            // from the fetched name and both pair values. A null pair only sets the failure text.
            if (run.stopped) run else if (result != null) run.copy(
                done = 1f,
                saved = VideoRun.Saved(
                    fetching.name,
                    result.first,
                    result.second,
                ),
            ) else run.copy(
                failure = "Couldn't download the video",
            )
        }
    
        2 -> {
            val t = f0 as Tasks
            val id = f1 as String
            // Turns and needs for the task are deleted before the task row itself, so no remaining
            // row names a deleted task.
            t.q.deleteTurns(id)
            t.q.deleteNeeds(id)
            t.q.deleteTask(id)
            Unit
        }
    
        3 -> {
            val router = f0 as CommandRouter
            val update = f1 as (Tab, CommandCall) -> Unit
            val call = p1 as CommandCall
    
            // When no tab matches the call's page, the user is told to open a page and update is
            // not called.
            val tab = router.browser.over(call.page)
            if (tab == null) {
                router.commands.say("Open a page first")
            } else {
                update(tab, call)
            }
            Unit
        }
    
        4 -> {
            val fresh = f0 as ArrayList<Pair<String, Action>>
            val mem = f1 as Memory
            val origin = Origin.Model
            for ((how, action) in fresh) {
                // Actions without a target are skipped. An offer is added only when mem.fits
                // accepts the action and no offer for that target exists yet, so a repeated target
                // keeps its first offer. The description is trimmed and cut to 200 characters.
                val target = action.target ?: continue
    
                if (mem.fits(action) && mem.q.offerByTarget(target).executeAsOneOrNull() == null) {
                    mem.q.addOffer(
                        target,
                        how.trim().take(200),
                        "public".take(60),
                        WireJson.encodeToString(Action.serializer(), action),
                        "[]",
                        "import",
                        System.currentTimeMillis(),
                    )
                }
            }
    
            // Keep at most 200 offers, dropping the least recently used first.
            repeat(mem.q.offers().executeAsList().size - 200) {
                // With 203 offers the loop runs three times, each time deleting the one row whose
                // larger of used_at and at is oldest. With 200 or fewer offers the count is zero
                // or negative, so nothing is removed.
                mem.q.removeOffer(
                    Query(
                        2106202570,
                        arrayOf("offer"),
                        mem.q.sqlDriver,
                        "Memory.sq",
                        "leastUsedOffer",
                        "SELECT id FROM offer ORDER BY max(used_at, at) ASC LIMIT 1",
                    ) { cursor -> cursor.getLong(0)!! }.executeAsOne()
                )
            }
        }
    
        5 -> {
            // The restore runs inside the caller's transaction; its body stands in Backup.restore.
            (f0 as Backup).restore(f1 as LinkedHashMap<String, List<JsonObject>>)
        }
    
        6 -> {
            // Every row is deleted from each named table, in list order.
            val empty = f0 as ArrayList<String>
            val d = f1 as AndroidSqliteDriver
            empty.forEach { d.execute(null, "DELETE FROM \"$it\"", 0) }
        }
    
        7 -> {
            val vault = f0 as Vault
            val id = f1 as String
            // The grant's key and API rows are deleted before the grant row. Each delete is
            // followed by a notification for its own table.
            vault.q.sqlDriver.execute(-420713334, "DELETE FROM vault_grant_key WHERE grant_id = ?", 1) {
                bindString(0, id)
            }
            vault.q.notifyChanged(-420713334) { emit -> emit("vault_grant_key") }
            vault.q.sqlDriver.execute(-421001169, "DELETE FROM vault_grant_api WHERE grant_id = ?", 1) {
                bindString(0, id)
            }
            vault.q.notifyChanged(-421001169) { emit -> emit("vault_grant_api") }
            vault.q.sqlDriver.execute(361526646, "DELETE FROM vault_grant WHERE id = ?", 1) {
                bindString(0, id)
            }
            vault.q.notifyChanged(361526646) { emit -> emit("vault_grant") }
            Unit
        }
    
        8 -> {
            val tab = f0 as Tab
            val then = f1 as (String) -> Unit
            val current = p1 as String
    
            val timeline = Qa.timeline
            // Recording happens only while the timeline is on. then(current) below runs either
            // way.
            if (timeline.on) {
                // Private tabs only record that they are private, not what was signed in.
                timeline.record("signin", buildJsonObject {
                    put("tab", tab.id)
                    if (tab.`private`) {
                        put("private", JsonPrimitive(true))
                    } else {
                        put("item", "identity")
                        put("step", current)
                    }
                }, false)
            }
            then(current)
            Unit
        }
    
        9 -> {
            val all = f0 as List<ItemMeta>
            val format = f1 as (Long) -> String
            val meta = p1 as ItemMeta
    
            // Builds a multi-line summary of one item: one "Label: value" line per fact that is
            // present, in a fixed order. For example, a Login with a blank username gets
            // "Username: none saved", while other kinds with a blank username get no Username
            // line.
            val has = meta.has
            val kind = meta.kind
            val item = "Item: " + meta.title + " (" + kind.key + ")"
            val username = meta.username.takeUnless { it.isBlank() }
            val user = if (username != null) {
                "Username: $username"
            } else if (kind == Kind.Login) {
                "Username: none saved"
            } else {
                null
            }
            // The name hint is shown only for Identity items, and only when it is not blank.
            val hint = meta.hint.takeUnless { it.isBlank() || kind != Kind.Identity }
            val name = hint?.let { "Name: $it" }
            val sites = meta.sites.takeUnless { it.isEmpty() }
                ?.let { "Sites: " + it.joinToString(", ") { site -> site.site } }
            val service = meta.service?.let { service ->
                val others = serviceSites(meta, all).takeUnless { it.isEmpty() }
                val also = others?.let { "; also offered on its other sites: " + it.joinToString(", ") }
                "Service: " + service + (also ?: "")
            }
            val group = meta.group?.let { "Group: $it" }
            val tags = meta.tags.takeUnless { it.isEmpty() }?.let { "Tags: " + it.joinToString(", ") }
            // Hidden fields are left out, and each visible field shows its name and value.
            val fields = meta.fields.filter { !it.hidden }.takeUnless { it.isEmpty() }
                ?.let { "Fields: " + it.joinToString("; ") { field -> "${field.name}: ${field.value}" } }
            val signIn = meta.signInWith?.let { "Signs in with: $it" }
            // Only the kinds of secrets are listed, never their values.
            val holds = has.takeUnless { it.isEmpty() }
                ?.let { "Holds (values never shown): " + it.joinToString(", ") { held -> held.name.lowercase() } }
            val saved = "Saved: " + Reviews.date(meta.created, format)
            // The password line appears only for items that hold a password. When passwordSince is
            // null, it falls back to a fixed note.
            val password = if (Holds.Password in has) {
                "Password changed: " + (meta.passwordSince?.let { Reviews.date(it, format) }
                    ?: "no change recorded since it was saved")
            } else {
                null
            }
    
            // listOfNotNull drops every absent line, so missing facts leave no blank lines in the
            // joined text.
            listOfNotNull(item, user, name, sites, service, group, tags, fields, signIn, holds, saved, password)
                .joinToString("\n")
        }
    
        // The other ids are kotlinx.coroutines' own handler disposal, kept in VaultTaskLambda.2.kt.
        else -> Unit
    }
}
