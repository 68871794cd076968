/*
 * Converts between vault items and their per-kind edit forms, and builds list rows for them.
 * `form` turns an item and its secrets into a flat list of keyed fields, and `draft` reads those
 * same keys back from a value map to build a `Draft`. Secrets passed to `draft` are copied and
 * overwritten only in the parts the kind's form covers. Typed sites are reduced to a registrable
 * domain and merged with app sites. `lead`, `row` and `yours` derive display text and icons from
 * `ItemMeta` alone.
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.screens.CustomFieldUi
import com.alvitec.app.ui.screens.EditField
import com.alvitec.app.ui.screens.FieldKind
import com.alvitec.app.ui.screens.FieldUi
import com.alvitec.core.vault.Card
import com.alvitec.core.vault.CustomField
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.Identity
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Per-kind edit forms, and the mapping between form values and vault items.
 */
internal object VaultForms {
    /** Apps attached to a Login, by package name. */
    fun apps(meta: ItemMeta?) =
        (meta?.sites ?: emptyList()).map { it.site }.filter { it.startsWith("androidapp://") }.map { it.removePrefix("androidapp://") }

    /** Builds the vault [Draft] from the form's values. */
    fun draft(
        kind: Kind,
        values: Map<String, String>,
        item: ItemMeta?,
        baseSecrets: Secrets?,
        custom: List<CustomFieldUi>?,
        appIds: List<String>?,
    ): Draft {
        // Starting from the stored secrets keeps every part the current kind does not edit; a Card
        // edit, for example, leaves the password untouched.
        var secrets = baseSecrets ?: Secrets()
        // The expiry splits on slash, dash or space: "12/27" gives month "12" and year "27", and
        // "3-2029" gives "3" and "2029". An empty value yields no parts, so both parts become "".
        val expiry = draftValue("expiry", values).split('/', '-', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        val expMonth = expiry.getOrElse(0) { "" }
        val expYear = expiry.getOrElse(1) { "" }
        when (kind) {
            Kind.Login -> secrets = secrets.copy(
                password = draftValue("password", values).ifEmpty { null },
                totp = draftValue("totp", values).ifEmpty { null },
                recoveryCodes = draftValue("codes", values).lines().map { it.trim() }.filter { it.isNotEmpty() },
            )
            Kind.Card -> secrets = secrets.copy(
                card = Card(
                    holder = draftValue("holder", values),
                    brand = draftValue("brand", values),
                    number = draftValue("number", values),
                    expMonth = expMonth,
                    // A two digit year is expanded to the 2000s.
                    expYear = if (expYear.length == 2) "20$expYear" else expYear,
                    code = draftValue("code", values),
                ),
            )
            Kind.Identity -> {
                // Fields the form does not show keep their stored values.
                val identity = secrets.identity ?: Identity()
                secrets = secrets.copy(
                    identity = identity.copy(
                        firstName = draftValue("firstName", values),
                        lastName = draftValue("lastName", values),
                        email = draftValue("email", values),
                        phone = draftValue("phone", values),
                        address1 = draftValue("address1", values),
                        address2 = draftValue("address2", values),
                        postalCode = draftValue("postalCode", values),
                        city = draftValue("city", values),
                        state = draftValue("state", values),
                        country = draftValue("country", values),
                        company = draftValue("company", values),
                        passportNumber = draftValue("passportNumber", values),
                        licenseNumber = draftValue("licenseNumber", values),
                        ssn = draftValue("ssn", values),
                    ),
                )
            }
            Kind.Note -> Unit
        }
        secrets = secrets.copy(notes = draftValue("notes", values).ifEmpty { null })
        // Only named rows carry over; the hidden ones are stored with the secrets.
        val extra = custom?.filter { it.name.isNotBlank() }?.map { CustomField(it.name.trim(), it.value, it.hidden) }
        // When no custom rows are given, the stored custom fields stay in the secrets unchanged.
        if (extra != null) secrets = secrets.copy(hidden = extra.filter { it.hidden })
        // Parse every typed site, then add the attached apps' sites, dropping duplicates.
        val parsed = draftValue("sites", values).lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("androidapp://") }
            .mapNotNull { typed ->
                val raw = if ("://" in typed) typed else "https://$typed"
                // Text that does not parse as an HTTP URL yields null and is dropped by
                // mapNotNull.
                val url = try { raw.toHttpUrl() } catch (e: IllegalArgumentException) { null }
                // A host equal to the excluded literal yields no site. An IP host is kept as is.
                // Otherwise "mail.google.co.uk" is reduced to "google.co.uk". A host that is
                // itself a public suffix has no such domain, so it falls back to the full host.
                val site = url?.takeIf { it.host != "pdf.viewer.example" }?.let { it.topPrivateDomain() ?: it.host }
                site?.let {
                    // The verified flag carries over from the item's existing entry with the same
                    // site, so retyping a site keeps its status.
                    val verified = item?.sites?.any { s -> s.site == it && s.verified } ?: false
                    ItemSite(it, raw, verified)
                }
            }
        // Explicit app ids win; otherwise the item's current apps are kept. Only site entries
        // already on the item survive, so an id with no matching entry adds nothing.
        val appSites = (appIds ?: apps(item)).map { "androidapp://" + it }.let { keep ->
            (item?.sites ?: emptyList()).filter { it.site in keep }
        }
        // distinctBy keeps the first occurrence, so a typed site wins over an app entry with the
        // same site.
        val sites = (parsed + appSites).distinctBy { it.site }
        // An empty title falls back to the first web site's name, else the username.
        val first = sites.firstOrNull { !it.site.startsWith("androidapp://") }?.site
        val title = draftValue("title", values).ifEmpty {
            // For a first site "github.com" the title becomes "Github".
            first?.substringBefore('.')?.replaceFirstChar { it.uppercase() } ?: draftValue("username", values)
        }
        val username = if (kind == Kind.Login) draftValue("username", values) else ""
        // Only Logins edit the group; other kinds keep the stored one.
        val group = if (kind == Kind.Login) draftValue("group", values).ifEmpty { null } else item?.group
        val tags = draftValue("tags", values).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Only Logins store the edited sites; other kinds keep the item's sites and ignore the
        // parsed ones.
        val drawn = if (kind == Kind.Login) sites else item?.sites ?: emptyList()
        // Visible custom rows become the item's fields. Without custom rows, the stored fields
        // remain.
        return Draft(kind, title, username, group, tags, drawn, item?.service, extra?.filter { !it.hidden } ?: item?.fields ?: emptyList(), item?.signInWith, secrets)
    }

    /**
     * A missing key reads as "", and every value is trimmed, so whitespace-only input counts as
     * empty.
     */
    private fun draftValue(key: String, values: Map<String, String>) = values[key].orEmpty().trim()

    /**
     * Adds the field only when the value has non-blank text.
     */
    private fun MutableList<FieldUi>.plain(key: String, label: String, placeholder: String, value: String?) {
        if (!value.isNullOrBlank()) add(FieldUi(key, label, placeholder, value))
    }

    /**
     * Like `plain`, this skips null or blank values.
     */
    private fun MutableList<FieldUi>.secret(key: String, label: String, placeholder: String, value: String?) {
        if (!value.isNullOrBlank()) add(FieldUi(key, label, placeholder, value, FieldKind.Plain))
    }

    /** A kind's edit form as one flat list. */
    fun form(kind: Kind, item: ItemMeta?, secrets: Secrets?) = buildList<EditField> {
        val s = secrets
        // Defaults let a new item's form show empty fields without null checks below.
        val identity = s?.identity ?: Identity()
        val card = s?.card ?: Card()
        // Each key here must match the key that `draft` reads back.
        add(EditField("title", "title", "Title", item?.title.orEmpty()))
        when (kind) {
            Kind.Login -> {
                add(EditField("username", "person", "Username", item?.username.orEmpty()))
                add(EditField("password", "password", "Password", s?.password.orEmpty(), secret = true, action = "generate"))
                // App entries are left out of the editable text; `draft` restores them from the
                // app ids or from the item. Each site shows its full address, so saving keeps it.
                add(EditField("sites", "language", "Sites, one per line", (item?.sites ?: emptyList()).filter { !it.site.startsWith("androidapp://") }.joinToString("\n") { it.url.ifBlank { it.site } }, lines = 4))
                add(EditField("totp", "pin", "2-step code key", s?.totp.orEmpty(), secret = true))
                add(EditField("codes", "lock_reset", "Recovery codes, one per line", (s?.recoveryCodes ?: emptyList()).joinToString("\n"), secret = true, lines = 8))
            }
            Kind.Card -> {
                add(EditField("holder", "person", "Name on card", card.holder))
                add(EditField("number", "credit_card", "Card number", card.number, secret = true, digits = true))
                // Month "3" with year "2029" shows " 3/29". The leading space is trimmed by
                // `draftValue` on save, which then reads month "3" and expands "29" to "2029".
                add(EditField("expiry", "event", "Expiry (MM/YY)", if (card.expMonth.isNotBlank()) "${card.expMonth.padStart(2)}/${card.expYear.takeLast(2)}" else ""))
                add(EditField("code", "pin", "Security code", card.code, secret = true, digits = true))
                add(EditField("brand", "credit_card", "Brand", card.brand))
            }
            Kind.Identity -> {
                add(EditField("firstName", "person", "First name", identity.firstName))
                add(EditField("lastName", "person", "Last name", identity.lastName))
                add(EditField("email", "mail", "Email", identity.email))
                add(EditField("phone", "call", "Phone", identity.phone))
                add(EditField("address1", "home", "Address", identity.address1))
                add(EditField("address2", "home", "Address line 2", identity.address2))
                add(EditField("postalCode", "home", "Postal code", identity.postalCode))
                add(EditField("city", "location_city", "City", identity.city))
                add(EditField("state", "map", "Region", identity.state))
                add(EditField("country", "public", "Country", identity.country))
                add(EditField("company", "business", "Company", identity.company))
                add(EditField("passportNumber", "badge", "Passport", identity.passportNumber, secret = true))
                add(EditField("licenseNumber", "badge", "Licence", identity.licenseNumber, secret = true))
                add(EditField("ssn", "badge", "ID number", identity.ssn, secret = true))
            }
            Kind.Note -> Unit
        }
        // Notes get 12 lines for a Note and 4 lines otherwise.
        add(EditField("notes", "notes", "Notes", s?.notes.orEmpty(), lines = if (kind == Kind.Note) 12 else 4))
        if (kind == Kind.Login) add(EditField("group", "folder", "Group", item?.group.orEmpty()))
        add(EditField("tags", "sell", "Tags, comma-separated", item?.tags.orEmpty().joinToString(", ")))
    }

    /** The leading cell: a Login's first web site, else an icon. */
    fun lead(item: ItemMeta) = when (item.kind) {
        // App entries are skipped, so a Login with only apps shows the key icon.
        Kind.Login -> item.sites.firstOrNull { !it.site.startsWith("androidapp://") }?.let { LeadUi.Site(it.site) } ?: LeadUi.Icon("key")
        Kind.Card -> LeadUi.Icon("credit_card")
        Kind.Identity -> LeadUi.Icon("person")
        Kind.Note -> LeadUi.Icon("description")
    }

    /** A vault item as a list row; [offline], when given, is shown as the subtitle. */
    fun row(item: ItemMeta, offline: String?): RowUi {
        val username = item.username
        // A blank title falls back to the username.
        val title = item.title.ifBlank { username }
        val subtitle = offline
            ?: (username.ifEmpty { item.hint }).takeIf { it.isNotEmpty() && it != title }
        return RowUi(item.id, lead(item), title, subtitle)
    }

    /** Owner label for an item: "You", plus its hint when that differs from the title. */
    fun yours(item: ItemMeta): String {
        val hint = item.hint
        // A blank hint, or one equal to the title, gives just "You". Hint "work" with title "Bank"
        // gives "You · work".
        return listOf("You", hint.ifBlank { null }.takeIf { !it.isNullOrBlank() && it != item.title }).filterNotNull().joinToString(" \u00b7 ")
    }
}
