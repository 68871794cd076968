/*
 * The Bitwarden importer the wiring holds. items turns the items of a plain export, or of an
 * encrypted export once decrypted, into drafts the vault can seal: logins, notes, cards and
 * identities with their sites, custom fields, passkeys, password history and the app's own extra
 * fields. Items in the trash are left out. For example, a login item in folder "Work" with the
 * URI `https://mail.example.com/in` becomes a Login draft in group "Work" bound to the site
 * `example.com`.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/** Reads Bitwarden exports into vault drafts. */
class Bitwarden {

    /** The drafts of every item in [file] that isn't in the trash. */
    fun items(file: BwFile): BitwardenRead {
        val folders = file.folders.orEmpty().associate { it.id to it.name }
        val drafts = file.items.orEmpty().filter { it.deletedDate == null }.map { draft(it, folders[it.folderId]) }
        return BitwardenRead.Items(ArrayList(drafts))
    }

    /** One item as a draft, in the group named [group]. */
    private fun draft(item: BwItem, group: String?): Draft {
        val login = item.login
        val extra = item.alvitec
        // Bitwarden's field type 1 is a hidden field: its value goes with the secrets.
        val fields = item.fields.orEmpty().map { CustomField(it.name.orEmpty(), it.value.orEmpty(), it.type == 1) }
        val notes = item.notes?.takeIf(String::isNotBlank)
        val secrets = Secrets(
            password = login?.password?.takeIf(String::isNotEmpty),
            totp = login?.totp?.takeIf(String::isNotBlank),
            passkeys = login?.fido2Credentials.orEmpty().mapNotNull(::passkey),
            // A note that talks about recovery codes gives the codes its lines list.
            recoveryCodes = notes?.takeIf(RecoveryCodes::names)?.lines()?.flatMap(RecoveryCodes::lineCodes).orEmpty(),
            notes = notes,
            hidden = fields.filter { it.hidden },
            card = item.card?.let {
                Card(it.cardholderName.orEmpty(), it.brand.orEmpty(), it.number.orEmpty(),
                    it.expMonth.orEmpty(), it.expYear.orEmpty(), it.code.orEmpty())
            },
            identity = item.identity,
            history = item.passwordHistory.orEmpty().mapNotNull { old ->
                old.password?.let { OldPassword(millis(old.lastUsedDate), it) }
            },
        )
        // Bitwarden's item types: 1 login, 2 secure note, 3 card, 4 identity; anything else,
        // such as an SSH key, comes in as a note.
        val kind = when (item.type) {
            1 -> Kind.Login
            3 -> Kind.Card
            4 -> Kind.Identity
            else -> Kind.Note
        }
        val verified = extra?.verified.orEmpty()
        return Draft(
            kind = kind,
            title = item.name.orEmpty(),
            username = login?.username.orEmpty(),
            group = group,
            tags = extra?.tags.orEmpty(),
            sites = login?.uris.orEmpty().mapNotNull { it.uri?.let { uri -> site(uri, verified) } }.distinctBy { it.site },
            service = extra?.service,
            fields = fields.filterNot { it.hidden },
            signInWith = extra?.signInWith,
            secrets = secrets,
            created = millis(item.creationDate).takeIf { it > 0 },
            passwordSince = millis(login?.passwordRevisionDate ?: item.passwordRevisionDate).takeIf { it > 0 },
        )
    }

    /**
     * The site of one URI: an app stays as `androidapp://…`, a web address becomes its
     * registrable domain. A URI typed without a scheme is read as https; one that doesn't parse
     * gives no site.
     */
    private fun site(uri: String, verified: List<String>): ItemSite? {
        val raw = uri.trim()
        val site = if (raw.startsWith("androidapp://")) raw
        else PublicSuffixSites.site(if ("://" in raw) raw else "https://$raw") ?: return null
        return ItemSite(site, raw, raw in verified || site in verified)
    }

    /** A stored passkey from an exported one, or null when its key or ids are missing. */
    private fun passkey(p: BwPasskey): Passkey? = Passkey(
        credentialId = p.credentialId ?: return null,
        rpId = p.rpId ?: return null,
        userHandle = p.userHandle.orEmpty(),
        userName = p.userName.orEmpty(),
        userDisplayName = p.userDisplayName.orEmpty(),
        privateKey = p.keyValue ?: return null,
        created = millis(p.creationDate),
        counter = p.counter?.toLongOrNull() ?: 0,
    )

    /** An ISO-8601 time as epoch milliseconds, or 0 when missing or unparsable. */
    @OptIn(ExperimentalTime::class)
    private fun millis(s: String?): Long =
        s?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() } ?: 0L
}
