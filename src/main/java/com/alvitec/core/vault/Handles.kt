/*
 * Turns vault items into string handles and back. part picks the handle a slot uses for an item
 * kind, parts lists the labelled handles an item offers, value resolves a handle to its text, held
 * reports which card and identity handles have content, and secret flags handles whose text is
 * sensitive. Handles are plain strings: bare "username", "password" and "totp", keys prefixed
 * "card." or "identity.", and "field." followed by a custom field name. IDENTITY and identityValue
 * are shared by parts, value and held, so identity handles are listed, resolved and checked with
 * the same keys.
 */
package com.alvitec.core.vault

/** Handles: the named parts of an item that a form field can be filled from. */
object Handles {
    /** Identity keys offered as handles, in display order. */
    val IDENTITY = listOf(
        "firstName", "lastName", "email", "phone",
        "address1", "address2", "city", "state", "postalCode", "country", "company", "username",
    )

    /** Joins two keys with a slash. */
    fun of(kind: String, part: String): String = "$kind/$part"

    /** The handle a slot maps to for an item of the given kind, or null when the kind has none. */
    fun part(kind: Kind, slot: Slot): String? = when (kind) {
        // For logins, Username and Email slots both map to the "username" handle, so an email slot
        // gets the login's username.
        Kind.Login -> when (slot) {
            Slot.Username, Slot.Email -> "username"
            Slot.Password, Slot.NewPassword -> "password"
            Slot.Code -> "totp"
            else -> null
        }
        Kind.Card -> when (slot) {
            Slot.CardNumber -> "card.number"
            Slot.CardHolder -> "card.holder"
            Slot.CardExpiry -> "card.expiry"
            Slot.CardExpMonth -> "card.expMonth"
            Slot.CardExpYear -> "card.expYear"
            Slot.CardCode -> "card.code"
            else -> null
        }
        Kind.Identity -> when (slot) {
            // Unlike logins, identities give Username and Email separate handles.
            Slot.Username -> "identity.username"
            Slot.Email -> "identity.email"
            Slot.IdentityFirstName -> "identity.firstName"
            Slot.IdentityLastName -> "identity.lastName"
            Slot.IdentityName -> "identity.name"
            Slot.IdentityPhone -> "identity.phone"
            Slot.IdentityAddress1 -> "identity.address1"
            Slot.IdentityAddress2 -> "identity.address2"
            Slot.IdentityCity -> "identity.city"
            Slot.IdentityState -> "identity.state"
            Slot.IdentityPostalCode -> "identity.postalCode"
            Slot.IdentityCountry -> "identity.country"
            Slot.IdentityCompany -> "identity.company"
            else -> null
        }
        // Notes map no slot at all.
        Kind.Note -> null
    }

    /** The labelled handles an item offers, followed by its custom fields. */
    fun parts(meta: ItemMeta): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        when (meta.kind) {
            Kind.Card -> {
                // These ids, with the "card." prefix, are the same card handles that value and held
                // recognise.
                listOf("number" to "Card number", "holder" to "Name on card", "expiry" to "Expiry (MM/YY)",
                    "expMonth" to "Expiry month", "expYear" to "Expiry year", "code" to "Security code")
                    .forEach { (id, label) -> out += "card.$id" to label }
            }
            Kind.Identity -> {
                out += "identity.name" to "Full name"
                IDENTITY.forEach { key ->
                    // "postalCode" -> "Postal code"
                    val label = key.replace(Regex("([A-Z])"), " \$1").lowercase()
                    // Keys without capitals only get their first letter raised, so "address1" becomes
                    // "Address1".
                    out += "identity.$key" to label.replaceFirstChar { it.uppercase() }
                }
            }
            Kind.Login -> {
                // The username handle is offered even when the username is empty, and its label shows
                // the username text.
                out += "username" to "Username (${meta.username})"
                if (Holds.Password in meta.has) out += "password" to "Password"
                if (Holds.Totp in meta.has) out += "totp" to "One-time code"
            }
            Kind.Note -> {}
        }
        // Custom fields are appended for every kind, including notes, and only meta.fields are listed
        // here, not secrets.hidden.
        for (field in meta.fields) out += "field.${field.name}" to "${field.name} (${field.value})"
        return out
    }

    /**
     * Every card handle except "card.holder" counts as secret, so "card.expiry" and "card.expMonth"
     * are secret too.
     */
    fun secret(part: String): Boolean =
        part == "password" || part == "totp" ||
        (part.startsWith("card.") && part != "card.holder") ||
        part in setOf("identity.ssn", "identity.passportNumber", "identity.licenseNumber") ||
        part.startsWith("hidden.")

    /** The text behind a handle, or null when it is missing or empty. */
    fun value(meta: ItemMeta, secrets: Secrets, part: String, now: Long): String? {
        val crypto = JavaCrypto.INSTANCE
        val card = secrets.card
        val identity = secrets.identity
        // The trailing takeIf turns an empty result from any branch into null.
        return when {
            part == "username" -> (meta.username).takeIf { it.isNotEmpty() }
            part == "password" -> secrets.password
            // The code is computed for the given time. When code returns null, the result is null.
            part == "totp" -> secrets.totp?.let { code(it, crypto, now)?.code }
            // All whitespace is removed, so "1234 5678" yields "12345678".
            part == "card.number" -> card?.number?.filterNot { it.isWhitespace() }
            part == "card.holder" -> card?.holder
            part == "card.expMonth" -> card?.expMonth?.padStart(2, '0')
            part == "card.expYear" -> card?.expYear
            // Joins the month padded to two characters with the last two characters of the year: month
            // "12" and year "2027" give "12/27".
            part == "card.expiry" -> card?.let { "${it.expMonth.padStart(2, '0')}/${it.expYear.takeLast(2)}" }
            part == "card.code" -> card?.code
            part == "identity.name" -> identity?.name
            // This must come after the "identity.name" branch, because identityValue does not know the
            // key "name" and would return null.
            part.startsWith("identity.") -> identity?.let { identityValue(it, part.removePrefix("identity.")) }
            // A field in meta.fields wins. A field in secrets.hidden with the same name is used only
            // when meta.fields has no field of that name.
            part.startsWith("field.") -> {
                val name = part.removePrefix("field.")
                meta.fields.firstOrNull { it.name == name }?.value
                    ?: secrets.hidden.firstOrNull { it.name == name }?.value
            }
            else -> null
        }?.takeIf { it.isNotEmpty() }
    }

    /** The identity attribute named by a key; null for keys it does not know. */
    fun identityValue(identity: Identity, key: String): String? =
        when (key) {
            "firstName" -> identity.firstName
            "lastName" -> identity.lastName
            "email" -> identity.email
            "phone" -> identity.phone
            "address1" -> identity.address1
            "address2" -> identity.address2
            "city" -> identity.city
            "state" -> identity.state
            "postalCode" -> identity.postalCode
            "country" -> identity.country
            "company" -> identity.company
            "username" -> identity.username
            "title" -> identity.title
            "middleName" -> identity.middleName
            "ssn" -> identity.ssn
            "passportNumber" -> identity.passportNumber
            "licenseNumber" -> identity.licenseNumber
            "address3" -> identity.address3
            else -> null
        }

    /** The card and identity handles that have a non-blank value. */
    fun held(secrets: Secrets): Set<String> {
        val out = mutableSetOf<String>()
        secrets.card?.let { card ->
            listOf("number" to card.number, "holder" to card.holder, "expMonth" to card.expMonth,
                "expYear" to card.expYear, "code" to card.code)
                .forEach { (id, v) -> if (!v.isBlank()) out += "card.$id" }
            // "card.expiry" is held only when both month and year are non-blank, matching the two
            // parts value joins.
            if (!card.expMonth.isBlank() && !card.expYear.isBlank()) out += "card.expiry"
        }
        secrets.identity?.let { identity ->
            if (!identity.name.isBlank()) out += "identity.name"
            // Only IDENTITY keys are checked, so keys such as "ssn" or "title" never appear in the
            // result.
            for (key in IDENTITY) if (!identityValue(identity, key).isNullOrBlank()) out += "identity.$key"
        }
        return out
    }
}
