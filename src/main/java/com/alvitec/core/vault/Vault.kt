/*
 * Keeps credential items in the database, with each item's secrets sealed under its own random
 * 32-byte key and that key sealed by the Keystore-backed keys object. Reads go through open, which
 * unseals the item key, decrypts the payload, folds in any queued pending changes in order and
 * writes the merged result back. Writers can use change to queue updates without the item key. A
 * time-limited unlock window in until is opened by unlock after the device credential prompt, and
 * closed when unsealing reports the vault locked. Every mutation calls bump, which increments
 * changes at once or, inside batch, defers to one increment at the end. Vault nests Sealed, a new
 * item's sealed payload, sealed key and tags, built by sealed and committed by insert.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.app.vault.unlock
import com.alvitec.core.db.Vault_item
import com.alvitec.core.vault.JavaCrypto as crypto
import com.alvitec.core.db.core.AlviTecDbImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.Locale
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * The vault: credential items on this device, each sealed under its own key, that key sealed by the Keystore.
 */
class Vault(
    private val db: AlviTecDbImpl,
    internal val keys: KeystoreVaultKeys,
) {

    private val siteOf: (String) -> String? = PublicSuffixSites::site
    /**
     * All timestamps written by this class come from this clock, and all new item ids come from
     * newId.
     */
    private val now: () -> Long = { System.currentTimeMillis() }
    private val newId: () -> String = { UUID.randomUUID().toString() }
    /**
     * The unlock window length, so a successful unlock sets until to now plus 290000 ms.
     */
    private val window = 290.seconds

    val q get() = db.vaultQueries

    private val version = MutableStateFlow(0)

    /** Bumped on any credential change, for observers. */
    val changes = version.asStateFlow()
    /**
     * Depth of nested batch calls. While it is above zero, bump only sets dirty, which records
     * that at least one change happened.
     */
    private var batching = 0
    private var dirty = false

    /** Run [body] in one transaction with change pings held back, firing one at the end. */
    fun <T> batch(body: () -> T): T {
        val pulse = version
        // The depth goes up before the transaction and comes down in finally, so an exception
        // still unwinds it. Only the outermost batch fires, so two nested batches that each call
        // bump give one version increment.
        batching++
        try {
            return db.transactionWithResult { body() }
        } finally {
            // The ping fires even when the transaction threw, as long as something called bump
            // inside it.
            if (--batching == 0 && dirty) {
                dirty = false
                pulse.value = pulse.value + 1
            }
        }
    }

    internal fun bump() {
        if (batching > 0) {
            dirty = true
        } else {
            version.value = version.value + 1
        }
    }

    private val until = MutableStateFlow(0L)

    /** When the unlock window lapses, in epoch milliseconds; 0 while locked. */
    val openUntil = until.asStateFlow()

    private val failure = MutableStateFlow<AuthProblem?>(null)

    /** Why the last unlock did not pass, for the dialog to show, or null. */
    val problem = failure.asStateFlow()

    /** True while the unlock window is open. */
    fun unlocked(): Boolean = now() < until.value

    /**
     * Prompt for the device credential and open the window. When a screen-lock failure has someone watching [problem],
     * waits up to [PROBLEM_WAIT] for the user to choose to try again.
     */
    suspend fun unlock(reason: String): Boolean {
        // A problem left by an earlier attempt is answered with false, so an unlock still waiting
        // on it gives up. It is then cleared only if nothing has replaced it in the meantime.
        failure.value?.let { stale ->
            stale.choice.complete(false)
            failure.compareAndSet(stale, null)
        }
        // The prompt runs on the main dispatcher. The second argument is false on the first try
        // and true on the retry below.
        var auth = withContext(Dispatchers.Main) { keys.unlock(reason, false) }
        // Only a screen-lock failure that has an active collector of problem leads to a wait. Any
        // other failure falls through to the when below and is posted without waiting.
        if (auth is Auth.Failed && auth.screenLock && failure.subscriptionCount.value > 0) {
            val problem = AuthProblem(auth.text, true)
            failure.value = problem
            val retry = try {
                // The dialog answers by completing problem.choice. A timeout after PROBLEM_WAIT
                // gives null, which counts as no retry, and finally clears the problem even on
                // cancellation.
                withTimeoutOrNull(PROBLEM_WAIT) { problem.choice.await() } == true
            } finally {
                failure.compareAndSet(problem, null)
            }
            if (!retry) {
                return false
            }
            auth = withContext(Dispatchers.Main) { keys.unlock(reason, true) }
        }
        // After a retry, auth holds the second result, so a second failure is posted with wait =
        // false and is not retried again.
        return when (auth) {
            is Auth.Passed -> {
                until.value = now() + window.inWholeMilliseconds
                true
            }
            is Auth.Cancelled -> false
            is Auth.Failed -> {
                failure.value = AuthProblem(auth.text, false)
                false
            }
        }
    }

    /** Whether [id] is in the vault. */
    fun saved(id: String): Boolean = q.saved(id).executeAsOne()

    /**
     * Goes through assemble on a one-row list, so this item gets its tags and sites the same way
     * as a listing. Returns null when there is no row.
     */
    fun item(id: String): ItemMeta? {
        val row = q.item(id).executeAsOneOrNull() ?: return null
        return assemble(listOf(row)).first()
    }

    /** Every live item with its listing metadata. No secrets, no Keystore touch. */
    fun items(): List<ItemMeta> = assemble(q.items().executeAsList())

    /** The item chosen as the user's own identity, while it is still a live identity. */
    fun own(): String? {
        // The stored id counts only while the item exists, is an identity and is not trashed;
        // otherwise this returns null. The setting itself is left in place.
        val id = db.settingsQueries.get("own_identity").executeAsOneOrNull() ?: return null
        val meta = item(id)
        return if (meta != null && meta.kind == Kind.Identity && meta.deletedAt == null) id else null
    }

    fun setOwn(id: String) {
        db.settingsQueries.put("own_identity", id)
        bump()
    }

    /** Unseal an item key; a locked Keystore closes the window before the error goes on. */
    fun unsealOrLock(sealed: ByteArray): ByteArray = try {
        keys.unseal(sealed)
    } catch (e: VaultLocked) {
        // Zeroing until makes unlocked() false at once, and rethrowing lets openOrUnlock see
        // VaultLocked and prompt.
        until.value = 0L
        throw e
    }

    /**
     * Decrypt [id]'s secrets, folding in any pending changes and writing the result back.
     */
    fun open(id: String): Secrets {
        // An unknown id throws IllegalStateException through error.
        val row = q.item(id).executeAsOneOrNull() ?: run {
            error("No item $id")
        }
        val itemKey = unsealOrLock(row.sealed_key)
        // Pending changes are folded left to right in query order, so a later change wins for the
        // same field.
        val pending = q.pending(id).executeAsList()
        val base = json.decodeFromString(Secrets.serializer(), crypto.open(itemKey, row.payload).decodeToString())
        if (pending.isEmpty()) {
            return base
        }
        val merged = pending.fold(base) { acc, change ->
            val c = unsealOrLock(change.sealed_key)
            val delta = json.decodeFromString(Change.serializer(), crypto.open(c, change.payload).decodeToString())
            merge(acc, delta)
        }
        // Writing back moves the folded changes into the main payload and clears the queue, so the
        // next open finds no pending rows.
        writeMerged(id, itemKey, merged)
        return merged
    }

    /** Open, prompting at most once between them. `null` is refusal either way, so callers run what they would on an error. */
    suspend fun openOrUnlock(id: String, reason: String): Secrets? = try {
        // Only VaultLocked leads to a prompt, and other errors propagate. If the second open
        // throws VaultLocked again, that propagates too.
        open(id)
    } catch (e: VaultLocked) {
        if (unlock(reason)) {
            open(id)
        } else {
            null
        }
    }

    /**
     * Whether a stored passkey belongs to [rpId] and [user]. Only items that hold a passkey are
     * opened, so the vault must be unlocked; an item whose key is lost counts as none.
     */
    fun hasPasskey(rpId: String, user: String): Boolean = items().filter { Holds.Passkey in it.has }.any { meta ->
        runCatching { open(meta.id) }.getOrNull()?.passkeys?.any { it.rpId == rpId && it.userName == user } == true
    }

    /**
     * Fold a pending [change] into [secrets], keeping a replaced password in the history.
     */
    fun merge(secrets: Secrets, change: Change): Secrets {
        val newPassword = change.password
        var out = secrets
        // Only a non-null password that differs from the current one replaces it. With password
        // "a" and change "b", the result has password "b", and the history gains a new head entry
        // holding "a" with the time now. An empty old password is not kept.
        if (newPassword != null && newPassword != secrets.password) {
            val old = secrets.password?.takeIf { it.isNotEmpty() }?.let { OldPassword(now(), it) }
            out = secrets.copy(
                password = newPassword,
                history = (old?.let { listOf(it) }.orEmpty()) + secrets.history,
            )
        }
        change.totp?.let { out = out.copy(totp = it) }
        // Passkeys are upserted by credentialId: an existing one with the same id is removed, and
        // the incoming one is appended at the end.
        change.passkey?.let { incoming ->
            val rest = out.passkeys.filterNot { it.credentialId == incoming.credentialId }
            out = out.copy(passkeys = rest + incoming)
        }
        return out
    }

    /**
     * Queue [change] for [id] under a fresh key, so it is stored without opening the item; [open] folds it in.
     */
    fun change(id: String, change: Change) {
        // Each change gets a fresh 32-byte key sealed by keys. That lets it be stored without the
        // item key, so without opening the item.
        val key = crypto.random(32)
        db.transaction {
            q.addPending(
                id,
                keys.seal(key),
                crypto.seal(key, json.encodeToString(Change.serializer(), change).encodeToByteArray()),
            )
        }
        bump()
    }

    /**
     * A keyed tag of the TOTP secret, so equal secrets can be matched without comparing the sealed payloads.
     */
    fun totpTag(uri: String?): String? {
        // Returns null for a null uri or when parsing yields no secret. Each secret byte becomes
        // two lowercase hex digits under a "totp:" prefix, so bytes 0x0a 0xff give "totp:0aff",
        // which is then tagged.
        val params = uri?.let(Totp::parse)?.secret ?: return null
        return keys.tag("totp:" + params.joinToString("") { "%02x".format(it) })
    }

    /**
     * Compares the stored password_tag with a fresh tag of password, so no unsealing is needed.
     */
    fun samePassword(id: String, password: String): Boolean =
        q.item(id).executeAsOneOrNull()?.password_tag == keys.tag(password)

    fun writeMerged(id: String, itemKey: ByteArray, merged: Secrets) {
        // The row is read before the transaction only for password_since, which since combines
        // with the history.
        val row = q.item(id).executeAsOne()
        db.transaction {
            q.setSecrets(
                encrypt(itemKey, merged),
                merged.password?.let(keys::tag),
                totpTag(merged.totp),
                since(merged, row.password_since),
                id,
            )
            q.clearPending(id)
        }
    }

    fun addSite(id: String, url: String) {
        // App links are stored exactly as given. A web URL is reduced to its registrable site, and
        // if none can be found, nothing is saved and no ping fires.
        val host = if (url.startsWith("androidapp://")) url else siteOf(url) ?: return
        q.addSite(0, id, host, url)
        bump()
    }

    /** File the item [request] names under its site, as [addSite] does. */
    fun pin(request: PinRequest) {
        when (val ref = request.ref) {
            is Ref.Login -> addSite(ref.id, request.site)
        }
    }

    /**
     * This credential has been met at [site]: file it as verified.
     */
    fun verify(id: String, site: String, url: String) {
        // The first argument is the verified flag, which assemble reads back as verified != 0.
        // addSite passes 0.
        q.addSite(1, id, site, url)
        q.verify(id, site)
        bump()
    }

    /**
     * Replace [id]'s contents with [draft], keeping the old password in its history.
     */
    fun edit(id: String, draft: Draft) {
        // open also folds in and writes back pending changes, so current already includes them and
        // the later clearPending drops nothing unmerged. open throws VaultLocked while the
        // Keystore is locked.
        val current = open(id)
        val row = q.item(id).executeAsOne()
        val itemKey = unsealOrLock(row.sealed_key)
        val oldPassword = current.password
        val inherited = draft.secrets
        // Draft history entries already present in the current history are skipped, so merging
        // never duplicates an entry.
        val history = current.history + inherited.history.filterNot { it in current.history }
        // The old password goes into history only when it is non-empty and differs from the
        // draft's password.
        val carried = oldPassword?.takeIf { it.isNotEmpty() && it != inherited.password }?.let { OldPassword(now(), it) }
        val kept = carried?.let { listOf(it) + history } ?: history
        // History is kept newest replacement first.
        val sorted = kept.sortedByDescending { it.replaced }
        val secrets = inherited.copy(history = sorted)
        val safe = now()
        db.transaction {
            q.updateItem(
                draft.title,
                draft.username,
                draft.hint,
                draft.group,
                json.encodeToString(fieldList, draft.fields),
                draft.holds.joinToString(",") { it.key },
                secrets.password?.let(keys::tag),
                totpTag(secrets.totp),
                since(secrets, row.password_since),
                encrypt(itemKey, secrets),
                safe,
                id,
            )
            q.clearPending(id)
            // Tags and sites are replaced by the draft's; a site verified before stays verified.
            val verified = q.sites().executeAsList().filter { it.item_id == id && it.verified != 0L }.map { it.site }.toSet()
            q.clearTags(id)
            draft.tags.distinct().forEach { q.addTag(id, it) }
            q.clearSites(id)
            draft.sites.forEach { q.addSite(if (it.verified || it.site in verified) 1L else 0L, id, it.site, it.url) }
            draft.sources.forEach { q.addSource(it, id) }
        }
        bump()
    }

    fun delete(id: String) {
        // A soft delete that only records the deletion time; purge removes the row once that time
        // is over 30 days old.
        q.setDeleted(now(), id)
        bump()
    }

    /** Takes item [id] out of the trash. */
    fun restore(id: String) {
        q.setDeleted(null, id)
        bump()
    }

    fun used(id: String) {
        q.setUsed(now(), id)
        bump()
    }

    fun setGroup(id: String, groupName: String?) {
        // An empty or blank group name is stored as null.
        q.setGroup(groupName?.takeIf { it.isNotBlank() }, now(), id)
        bump()
    }

    fun setUsername(id: String, username: String?) {
        q.setUsername(username, id)
        bump()
    }

    /**
     * Listing metadata for [rows], with their tags and sites.
     */
    fun assemble(rows: List<Vault_item>): List<ItemMeta> {
        if (rows.isEmpty()) {
            return emptyList()
        }
        val ids = rows.map { it.id }.toSet()
        // Tags and sites for all items are loaded, then filtered in memory to these ids and
        // grouped. Items with none get empty lists.
        val tagsFor = q.tags().executeAsList().filter { it.item_id in ids }.groupBy({ it.item_id }, { it.tag })
        val sitesFor = q.sites().executeAsList().filter { it.item_id in ids }.groupBy({ it.item_id }, { ItemSite(it.site, it.url, it.verified != 0L) })
        // A fields column that fails to parse yields an empty list instead of failing the whole
        // listing. Unknown holds keys are dropped, and empty parts entries are removed.
        return rows.map { row ->
            ItemMeta(
                id = row.id,
                kind = Kind.of(row.kind),
                title = row.title,
                username = row.username,
                hint = row.hint,
                group = row.group_name,
                tags = (tagsFor[row.id] ?: emptyList()).sortedBy { it },
                sites = sitesFor[row.id] ?: emptyList(),
                service = row.service,
                fields = runCatching { json.decodeFromString(fieldList, row.fields) }.getOrElse { emptyList() },
                has = row.holds.split(',').mapNotNull { key -> Holds.entries.find { it.key == key } }.toSet(),
                signInWith = row.sign_in_with,
                created = row.created,
                updated = row.updated,
                used = row.used,
                deletedAt = row.deleted_at,
                passwordTag = row.password_tag,
                totpTag = row.totp_tag,
                passwordSince = row.password_since,
                parts = row.parts.split(',').filter(String::isNotEmpty).toSet(),
            )
        }
    }

    /**
     * Commits a Sealed built by sealed. The id was chosen there, so it is returned unchanged.
     */
    fun insert(sealed: Sealed): String {
        val meta = sealed.draft
        val ts = now()
        db.transaction {
            q.insertItem(
                sealed.id,
                meta.kind.wire,
                meta.title,
                meta.username,
                meta.hint,
                meta.group,
                meta.service,
                json.encodeToString(fieldList, meta.fields),
                meta.holds.joinToString(",") { it.key },
                Handles.held(meta.secrets).joinToString(","),
                meta.signInWith,
                sealed.passwordTag,
                sealed.totpTag,
                since(meta.secrets, meta.passwordSince),
                sealed.sealedKey,
                sealed.payload,
                meta.created?.takeIf { it > 0 } ?: ts,
                ts,
                0,
                null,
            )
            // The draft's tags, sites and sources go in with the row, as an import brings them.
            meta.tags.distinct().forEach { q.addTag(sealed.id, it) }
            meta.sites.forEach { q.addSite(if (it.verified) 1L else 0L, sealed.id, it.site, it.url) }
            meta.sources.forEach { q.addSource(it, sealed.id) }
        }
        bump()
        return sealed.id
    }

    fun trash(): List<ItemMeta> {
        // Items past their time in the trash are dropped before it is listed.
        purge()
        // Each trashed id is looked up again, and any row that has vanished in between is skipped.
        val ids = q.trashed().executeAsList()
        return assemble(ids.mapNotNull { q.item(it).executeAsOneOrNull() })
    }

    /** Delete items that have been in the trash for more than 30 days. */
    fun purge() {
        // The cutoff is now minus 2,592,000,000 ms (30 days). Expired items are removed in one
        // transaction, with no ping when there are none.
        val cutoff = now() - 30.days.inWholeMilliseconds
        val expired = q.deletedBefore(cutoff).executeAsList()
        if (expired.isEmpty()) {
            return
        }
        db.transaction {
            expired.forEach { q.deleteItem(it) }
        }
        bump()
    }

    /**
     * Encode and seal [secrets] under [itemKey].
     */
    fun encrypt(itemKey: ByteArray, secrets: Secrets): ByteArray =
        crypto.seal(itemKey, json.encodeToString(Secrets.serializer(), secrets).encodeToByteArray())

    /**
     * The items filed against any of [sites] (as typed, by host, or by registrable site), or sharing a service with
     * items filed there. Items matched by their own sites come first.
     */
    fun forSites(sites: List<String>): List<ItemMeta> {
        val candidates = sites.flatMap { s ->
            val base = if ("://" in s) s.trim() else "https://${s.trim()}"
            val typed = s.trim()
            val host = HOST.find(base)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
            listOfNotNull(typed, host, base.let(siteOf))
        }.toSet()
        val everyone = items()
        // Maps each service name to the union of the sites of all items naming it. An item
        // therefore also matches when another item with the same service is filed at a candidate.
        val world = everyone.mapNotNull { meta -> meta.service?.let { it to meta } }.groupBy { it.first }
            .mapValues { (_, named) -> named.flatMap { (_, meta) -> meta.sites.map(ItemSite::site) }.toSet() }
        // Items matched by their own sites sort before service-only matches, and within each group
        // the most recently used come first.
        return everyone
            .filter { item ->
                item.sites.any { it.site in candidates } ||
                    item.service?.let(world::get).orEmpty().any(candidates::contains)
            }
            .sortedWith(
                compareBy<ItemMeta> { meta -> if (meta.sites.any { it.site in candidates }) 0 else 1 }
                    .thenByDescending { it.used },
            )
    }

    /** Seal [draft] under a fresh item key, ready for [insert]. */
    fun sealed(draft: Draft): Sealed {
        // The plain item key lives only in this call. It leaves only in sealed form, next to the
        // payload it encrypted.
        val itemKey = crypto.random(32)
        val id = newId()
        val s = draft.secrets
        return Sealed(id, draft, s.password?.let(keys::tag), totpTag(s.totp), keys.seal(itemKey), encrypt(itemKey, s))
    }

    /** A new item, not yet committed, with its key and secrets already sealed. */
    class Sealed(
        val id: String,
        val draft: Draft,
        val passwordTag: String?,
        val totpTag: String?,
        val sealedKey: ByteArray,
        val payload: ByteArray,
    )

    companion object {
        /**
         * Captures the host of an http or https URL up to the first /, :, ? or #, so ports and
         * paths are left out.
         */
        val HOST = Regex("""^https?://([^/:?#]+)""")

        /** How long an unlock waits for the user to answer a shown problem. */
        val PROBLEM_WAIT = 2.minutes

        // JSON for the sealed payloads and the custom fields column.
        val json = Json { encodeDefaults = true }
        /**
         * Serializer for the custom fields column, shared by insert, edit and assemble.
         */
        val fieldList = ListSerializer(CustomField.serializer())

        /** The item's sites saved as hosts, leaving out app links and other scheme entries. */
        internal fun inUse(meta: ItemMeta): List<String> = meta.sites.map(ItemSite::site).filterNot { "://" in it }

        /**
         * The latest time the password was replaced, or [last] if later; null unless positive.
         */
        fun since(secrets: Secrets, last: Long?): Long? =
            listOfNotNull(secrets.history.maxOfOrNull { it.replaced }, last).maxOrNull()?.takeIf { it > 0 }
    }
}
