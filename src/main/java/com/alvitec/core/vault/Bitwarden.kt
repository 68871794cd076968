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

/** Reads Bitwarden exports into vault drafts, and writes the vault out as one. */
class Bitwarden {

    /** The cryptography of encrypted exports, for the import to derive keys and decrypt with. */
    val bw = BwCrypto

    /** The vault that [export] reads; set by the wiring. */
    lateinit var vault: Vault

    /**
     * Every live item as a Bitwarden JSON export, or null when the vault stays locked. With a
     * [password] the items are sealed in a password-protected export (PBKDF2, 600,000 rounds),
     * which this importer and Bitwarden both read back.
     */
    suspend fun export(password: String?): String? {
        val metas = vault.items()
        val items = metas.map { meta -> item(meta, vault.openOrUnlock(meta.id, "Export passwords") ?: return null) }
        val folders = metas.mapNotNull { it.group }.distinct().map { BwFolder(it, it) }
        val plain = bwJson.encodeToString(BwFile.serializer(), BwFile(encrypted = false, folders = folders, items = items))
        if (password == null) return plain
        // The salt is a random text whose bytes salt the key, as an account's email salts it.
        val salt = java.util.UUID.randomUUID().toString()
        val key = bw.key(password, salt, BwKdf.Pbkdf2(EXPORT_ROUNDS))
        val file = BwFile(
            encrypted = true, passwordProtected = true, salt = salt, kdfType = 0, kdfIterations = EXPORT_ROUNDS,
            encKeyValidation = bw.encrypt(key, java.util.UUID.randomUUID().toString().encodeToByteArray()),
            data = bw.encrypt(key, plain.encodeToByteArray()),
        )
        return bwJson.encodeToString(BwFile.serializer(), file)
    }

    /** One item in Bitwarden's shape, the reverse of [draft]. */
    private fun item(meta: ItemMeta, secrets: Secrets): BwItem = BwItem(
        id = meta.id,
        folderId = meta.group,
        type = when (meta.kind) {
            Kind.Login -> 1
            Kind.Card -> 3
            Kind.Identity -> 4
            Kind.Note -> 2
        },
        name = meta.title,
        notes = secrets.notes,
        fields = meta.fields.map { BwField(it.name, it.value, 0) } + secrets.hidden.map { BwField(it.name, it.value, 1) },
        login = BwLogin(
            uris = meta.sites.map { BwUri(it.url) },
            username = meta.username,
            password = secrets.password,
            totp = secrets.totp,
            fido2Credentials = secrets.passkeys.map {
                BwPasskey(credentialId = it.credentialId, keyValue = it.privateKey, rpId = it.rpId, userHandle = it.userHandle,
                    userName = it.userName, counter = it.counter.toString(), userDisplayName = it.userDisplayName,
                    creationDate = BwCrypto.iso(it.created))
            },
            passwordRevisionDate = meta.passwordSince?.let(BwCrypto::iso),
        ).takeIf { meta.kind == Kind.Login },
        secureNote = BwNoteType(0).takeIf { meta.kind == Kind.Note },
        card = secrets.card?.let { BwCard(it.holder, it.brand, it.number, it.expMonth, it.expYear, it.code) },
        identity = secrets.identity,
        passwordHistory = secrets.history.map { BwOldPassword(BwCrypto.iso(it.replaced), it.password) },
        creationDate = BwCrypto.iso(meta.created),
        revisionDate = BwCrypto.iso(meta.updated),
        alvitec = BwExtra(meta.tags, meta.sites.filter { it.verified }.map { it.url }, meta.service, meta.signInWith),
    )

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
                old.password?.let { OldPassword(BwCrypto.millis(old.lastUsedDate), it) }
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
            created = BwCrypto.millis(item.creationDate).takeIf { it > 0 },
            passwordSince = BwCrypto.millis(login?.passwordRevisionDate ?: item.passwordRevisionDate).takeIf { it > 0 },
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
        created = BwCrypto.millis(p.creationDate),
        counter = p.counter?.toLongOrNull() ?: 0,
    )

    companion object {
        /** The PBKDF2 rounds of an exported file, Bitwarden's own default. */
        const val EXPORT_ROUNDS = 600_000
    }
}
