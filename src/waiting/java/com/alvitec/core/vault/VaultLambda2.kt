/*
 * Carries seven mutable captured values that the caller sets before invoking, and the id decides
 * how they are read. Id 0 treats them as vault, draft, secrets, timestamp, item id, previous row
 * and key, and rewrites the item's main row, sealed row, sources, tags and sites as one unit
 * inside the caller's transaction. Any other id binds the same fields, as strings plus one long,
 * to positions 0 to 6 of a prepared statement.
 */
package com.alvitec.core.vault

import app.cash.sqldelight.TransactionWrapper
import app.cash.sqldelight.driver.android.AndroidStatement
import com.alvitec.core.db.Vault_item
import java.io.Serializable

/**
 * Shared function object with captured values; [classId] 0 saves an edited item inside a
 * transaction, any other id binds the captured values to a statement.
 */
class VaultLambda2(private val classId: Int) : (Any?) -> Any? {
    /**
     * These fields have no fixed meaning; each branch reads them by position, and a cast that does
     * not fit, or a null where a non-null type is expected, throws when the lambda is invoked.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Long = 0L
    var fifth: String? = null
    var sixth: Any? = null
    var seventh: Serializable? = null
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> {
                p0 as TransactionWrapper
                val vault = first as Vault
                val draft = second as Draft
                val secrets = third as Secrets
                val now = fourth
                // The item id must be set; the !! throws on null.
                val id = fifth!!
                val old = sixth as Vault_item
                val key = seventh as ByteArray
                vault.q.apply {
                    // Blank group and service are stored as null, hidden fields are left out of
                    // the JSON, and the same hint computed from kind and secrets goes to both
                    // rows.
                    updateItem(
                        kind = draft.kind.key,
                        title = draft.title.trim(),
                        username = draft.username.trim(),
                        hint = BwCrypto.hint(draft.kind, secrets),
                        group_name = draft.group?.ifBlank { null },
                        service = draft.service?.ifBlank { null },
                        fields = Vault.json.encodeToString(
                            Vault.fieldList, draft.fields.filterNot { it.hidden }
                        ),
                        sign_in_with = draft.signInWith,
                        updated = now,
                        id = id,
                    )
                    // A password tag is written only when a password is present, the blob is
                    // encrypted with the captured key, and password_since is derived from the
                    // previous row's value.
                    updateSealed(
                        identity = BwCrypto.joined(BwCrypto.holds(secrets)),
                        handles = Handles.held(secrets).joinToString(","),
                        hint = BwCrypto.hint(draft.kind, secrets),
                        password_tag = secrets.password?.let { vault.keys.tag(it) },
                        totp_tag = vault.totpTag(secrets.totp),
                        password_since = Vault.since(secrets, old.password_since),
                        blob = vault.encrypt(key, secrets),
                        updated = now,
                        id = id,
                    )
                    draft.sources.forEach { addSource(it, id) }
                    clearTags(id)
                    // distinct keeps a tag repeated in the draft from being inserted twice after
                    // the clear.
                    draft.tags.distinct().forEach { addTag(id, it) }
                    // Keep the verified flag of sites that were already verified before the edit
                    val kept = sites().executeAsList()
                        .filter { it.item_id == id }
                        .associate { it.site to (it.verified != 0L) }
                    // The verified map must be read before this clear; after it the item's old
                    // site rows are gone.
                    clearSites(id)
                    draft.sites.forEach {
                        // A site stays verified if the draft marks it or it was verified before
                        // the edit, e.g. stored verified=1 with draft false stays 1; a site new to
                        // the draft uses only the draft flag.
                        addSite(
                            verified = if (it.verified || kept[it.site] == true) 1L else 0L,
                            item_id = id, site = it.site, url = it.url,
                        )
                    }
                }
                Unit
            }
            else -> {
                (p0 as AndroidStatement).apply {
                    // Positions 0 to 6 take fifth, first, second, third, sixth, seventh and fourth
                    // in that order, so callers must fill the fields with strings in that
                    // positional sense.
                    bindString(index = 0, string = fifth)
                    bindString(index = 1, string = first as String?)
                    bindString(index = 2, string = second as String?)
                    bindString(index = 3, string = third as String?)
                    bindString(index = 4, string = sixth as String?)
                    bindString(index = 5, string = seventh as String?)
                    bindLong(index = 6, long = fourth)
                }
                Unit
            }
        }
    }
}
