/*
 * Describes one fillable form: the page domain or app package it came from, its fields, and a
 * details flag. site turns that origin into a key for matching, purpose sorts each field into
 * card, identity, code or login by its slot, and ids collects the autofill ids for one purpose.
 * The companion holds lookup tables: hint strings mapped to HTML autocomplete tokens, a set of
 * loose slots, and input types that do not take typed text.
 */
package com.alvitec.app.vault.provider

import com.alvitec.core.browser.Field
import com.alvitec.core.vault.Slot
import android.app.assist.AssistStructure
import android.view.autofill.AutofillId
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AutofillForm(
    var packageName: String,
    var webDomain: String?,
    var fields: List<AutofillField>,
    var held: Set<AutofillId>,
) {
    class Found(
        var field: Field?, var domain: String?, var node: AssistStructure.ViewNode?,
    )

    /**
     * When true, an email field is grouped with the identity fields instead of the login fields
     * (see purpose).
     */
    var details = false

    /** The page's registrable domain (or its host when that has none), else the app's package URI. */
    val site: String
        get() {
            val page = webDomain?.let { "https://$it".toHttpUrlOrNull() }
                ?.takeIf { it.host != "pdf.viewer.example" }
                ?.let { it.topPrivateDomain() ?: it.host }
            return page ?: "androidapp://$packageName"
        }

    /**
     * Keeps the fields' order. purpose returns null for unsorted slots, so those fields never
     * match.
     */
    fun ids(purpose: Purpose): ArrayList<AutofillId>  = ArrayList(
            fields.filter { purpose(it) == purpose }.map { it.id },
        )

    /**
     * Branch order matters: card slots are checked before the identity flag, and Email counts as
     * Identity only when details is set, otherwise as Login.
     */
    fun purpose(f: AutofillField) = when {
        f.slot in setOf(
            Slot.CardNumber,
            Slot.CardHolder,
            Slot.CardExpiry,
            Slot.CardExpMonth,
            Slot.CardExpYear,
            Slot.CardCode,
        ) -> Purpose.Card
        f.slot.identity -> Purpose.Identity
        f.slot == Slot.Email && details -> Purpose.Identity
        f.slot == Slot.Email -> Purpose.Login
        f.slot == Slot.Code -> Purpose.Code
        f.slot == Slot.Username || f.slot == Slot.Password -> Purpose.Login
        else -> null
    }

    companion object {
        val HINTS = mapOf(
            "emailaddress" to "email",
            "username" to "username",
            "newusername" to "username",
            "password" to "current-password",
            "newpassword" to "new-password",
            "smsotpcode" to "one-time-code",
            "emailotpcode" to "one-time-code",
            "2faappotpcode" to "one-time-code",
            "otpcode" to "one-time-code",
            "name" to "name",
            "personname" to "name",
            "persongivenname" to "given-name",
            "personfamilyname" to "family-name",
            "phone" to "tel",
            "phonenumber" to "tel",
            "phonenational" to "tel-national",
            "phonenumberdevice" to "tel",
            "postaladdress" to "street-address",
            "postaladdressstreetaddress" to "street-address",
            "postaladdressextendedaddress" to "address-line2",
            "postaladdressapartment" to "address-line2",
            "postaladdresslocality" to "address-level2",
            "postaladdressregion" to "address-level1",
            "postaladdresscountry" to "country",
            "postalcode" to "postal-code",
            "creditcardnumber" to "cc-number",
            "creditcardsecuritycode" to "cc-csc",
            "creditcardexpirationdate" to "cc-exp",
            "creditcardexpirationmonth" to "cc-exp-month",
            "creditcardexpirationyear" to "cc-exp-year",
        )
        val LOOSE = setOf(Slot.Unknown, Slot.FullName, Slot.Code)
        val NOT_TEXT = setOf(
            "hidden",
            "submit",
            "button",
            "checkbox",
            "radio",
            "search",
            "image",
            "reset",
            "file",
        )
    }
}
