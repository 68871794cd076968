/*
 * Classifies web form fields into vault slots so autofill knows which stored value belongs in
 * each. The single-field of reads the autocomplete tokens first. Otherwise it builds lowercased
 * text with text and runs a fixed chain of regex tests, returning on the first hit. The list-level
 * of first runs the single-field pass without context to find forms that hold a card number, then
 * runs it again with that card context, and finally reinterprets a lone new-password field in each
 * form. The lexicon regexes are shared constants, and neither function keeps state.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.Field
import java.util.Locale

/**
 * Decides which vault field each [Field] is — username, signup email, new
 * password, card number, expiry, holder, one-time code, … — before autofill
 * picks the value to type.
 *
 * The `autocomplete` attribute is trusted first; when absent the name, html id,
 * label and placeholder are matched in English and Spanish.
 *
 * The function is pure and ordered: first match wins.
 */
object Slots {

  /**
   * Order matters: of scans these entries in insertion order, so when several tokens are present
   * the earliest entry here wins, not the earliest token in the attribute.
   */
  val AUTOCOMPLETE: LinkedHashMap<String, Slot> = linkedMapOf(
    "username" to Slot.Username,
    "email" to Slot.Email,
    "current-password" to Slot.Password,
    "new-password" to Slot.NewPassword,
    "one-time-code" to Slot.Code,
    "cc-number" to Slot.CardNumber,
    "cc-name" to Slot.CardHolder,
    "cc-exp-month" to Slot.CardExpMonth,
    "cc-exp-year" to Slot.CardExpYear,
    "cc-exp" to Slot.CardExpiry,
    "cc-csc" to Slot.CardCode,
    "given-name" to Slot.GivenName,
    "family-name" to Slot.FamilyName,
    "name" to Slot.FullName,
    "tel" to Slot.Phone,
    "tel-national" to Slot.Phone,
    "address-line1" to Slot.Address1,
    "street-address" to Slot.Address1,
    "address-line2" to Slot.Address2,
    "address-level2" to Slot.City,
    "address-level1" to Slot.Region,
    "postal-code" to Slot.PostalCode,
    "country" to Slot.Country,
    "country-name" to Slot.Country,
    "organization" to Slot.Company,
  )

  // ---- English + Spanish lexicon ----------------------------------------

  val NEW = Regex("new|confirm|repeat|retype|again|nueva|repite")
  /**
   * SETS extends NEW with verbs for choosing a password, and it is used only to keep a lone field
   * as NewPassword in the list pass.
   */
  val SETS =
    Regex("new|confirm|repeat|retype|again|nueva|repite|create|choose|crea|elige")
  val CARD_NUMBER =
    Regex("card.?num|cc.?num|cardnumber|ccnum|card.?no|número de tarjeta|numero de tarjeta|pan\\b")
  val CARD_CODE = Regex("cvc|cvv|csc|cvn|security.?code|código de seguridad")
  /**
   * In a card form this is tested before EXPIRY, so "exp month" gives CardExpMonth rather than
   * CardExpiry.
   */
  val EXP_MONTH = Regex("exp.*(month|mm\\b)|month|\\bmm\\b|mes")
  val EXP_YEAR = Regex("exp.*(year|yy)|year|\\byy|año")
  val EXPIRY = Regex("exp|mm.?/.?yy|caducidad|vencimiento")
  /**
   * The bare \bname\b alternative means any field labelled "name" inside a card form becomes
   * CardHolder.
   */
  val HOLDER = Regex("holder|name on card|cardholder|titular|\\bname\\b|nombre")
  val CODE = Regex(
    "one.?time|otp|verification.?code|2fa|mfa|totp|security.?code|\\bcode\\b|passcode|\\bpin\\b|token|código|codigo"
  )
  val EMAIL = Regex("e-?mail|correo")
  // A login field asking for "e-mail or phone". Checked before the email test.
  val EITHER = Regex(
    "(e-?mail|phone|mobile|tel[eé]fono|m[oó]vil|correo)" +
      ".{0,6}\\b(or|o)\\b.{0,6}" +
      "(e-?mail|phone|mobile|tel[eé]fono|m[oó]vil|correo)"
  )
  val USER = Regex("user|login|account|identifier|usuario|\\bid\\b|phone.?or|email.?or")
  val PHONE = Regex("phone|mobile|\\btel\\b|teléfono|telefono|móvil|movil")
  val GIVEN = Regex("first.?name|given|fname|nombre")
  val FAMILY = Regex("last.?name|surname|family|lname|apellido")
  val FULL = Regex("full.?name|\\bname\\b")
  val ADDRESS2 = Regex("address.?(line)?.?2|apartment|\\bapt\\b|suite|piso")
  val ADDRESS = Regex("address|street|dirección|direccion|calle")
  val CITY = Regex("city|town|ciudad|localidad|municipio")
  val REGION = Regex("state|province|region|provincia")
  val POSTAL = Regex("zip|postal|postcode|código postal|codigo postal|\\bcp\\b")
  val COUNTRY = Regex("country|país|pais")
  /**
   * Together with COUNTRY, this lets a "code" field for a phone prefix resolve to Country instead
   * of a one-time code.
   */
  val DIAL = Regex("(phone|dial|calling).?code|prefijo")
  val ONE_TIME = Regex("one.?time|otp|verif|2fa|mfa|totp|passcode|sms")
  val COMPANY = Regex("company|organi[sz]ation|empresa")
  val SEARCH = Regex("search|buscar|busca|\\bquery\\b|\\bq\\b")

  /** Which slot [field] is, given [inCardForm] (some field in its form is a card number). */
  fun of(field: Field, inCardForm: Boolean): Slot {
    // Tokens are split on single spaces, and empty pieces and the on/off values carry no slot
    // meaning, so they are dropped.
    val auto = field.autocomplete.split(' ').filter { it.isNotEmpty() && it != "on" && it != "off" }
    // Example: "cc-exp cc-exp-month" yields CardExpMonth, because cc-exp-month sits earlier in the
    // map.
    AUTOCOMPLETE.entries.firstOrNull { (token, _) -> token in auto }?.let { return it.value }

    val t = text(field)

    // The deterministic cases.
    if (field.type == "password") return if (NEW.containsMatchIn(t)) Slot.NewPassword else Slot.Password

    // Inside a credit-card form, resolve by label before anything else has a say.
    val inCard = inCardForm || CARD_NUMBER.containsMatchIn(t)
    // A field whose own text names a card number counts as being in a card form even when
    // inCardForm is false.
    if (inCard) {
      when {
        CARD_NUMBER.containsMatchIn(t) -> return Slot.CardNumber
        CARD_CODE.containsMatchIn(t) -> return Slot.CardCode
        EXP_MONTH.containsMatchIn(t) -> return Slot.CardExpMonth
        EXP_YEAR.containsMatchIn(t) -> return Slot.CardExpYear
        EXPIRY.containsMatchIn(t) -> return Slot.CardExpiry
        HOLDER.containsMatchIn(t) -> return Slot.CardHolder
      }
    }

    // Search fields are excluded only after the card checks, so a card label still wins.
    if (field.type == "search" || SEARCH.containsMatchIn(t)) return Slot.Unknown

    when {
      POSTAL.containsMatchIn(t) -> return Slot.PostalCode
      // Example: "country code" matches CODE via \bcode\b and also matches COUNTRY, and it has no
      // ONE_TIME word, so it becomes Country.
      CODE.containsMatchIn(t) &&
        (COUNTRY.containsMatchIn(t) || DIAL.containsMatchIn(t)) &&
        !ONE_TIME.containsMatchIn(t) -> return Slot.Country
      // A missing maxLength is treated as 8, so an unbounded text field labelled "code" passes,
      // while a maxLength of 20 does not.
      CODE.containsMatchIn(t) &&
        field.type in setOf("text", "tel", "number", "") &&
        (field.maxLength ?: 8) <= 10 -> return Slot.Code
    }

    // This runs ahead of the email test so that "email or phone" becomes Username instead of
    // Email.
    if (EITHER.containsMatchIn(text(field))) return Slot.Username
    when {
      // Email is tested before USER, so "user email" resolves to Email.
      field.type == "email" || EMAIL.containsMatchIn(t) -> return Slot.Email
      USER.containsMatchIn(t) -> return Slot.Username
      field.type == "tel" || PHONE.containsMatchIn(t) -> return Slot.Phone
      // More specific patterns come first: "address line 2" also matches the
      // plain address pattern.
      GIVEN.containsMatchIn(t) -> return Slot.GivenName
      FAMILY.containsMatchIn(t) -> return Slot.FamilyName
      FULL.containsMatchIn(t) -> return Slot.FullName
      ADDRESS2.containsMatchIn(t) -> return Slot.Address2
      ADDRESS.containsMatchIn(t) -> return Slot.Address1
      CITY.containsMatchIn(t) -> return Slot.City
      REGION.containsMatchIn(t) -> return Slot.Region
      POSTAL.containsMatchIn(t) -> return Slot.PostalCode
      COUNTRY.containsMatchIn(t) -> return Slot.Country
      COMPANY.containsMatchIn(t) -> return Slot.Company
    }

    // Fields that match nothing, including those with empty text, fall through to Unknown.
    return Slot.Unknown
  }

  /** The lowercase text a field answers to: name, id, label, placeholder. */
  fun text(field: Field): String =
    listOf(field.name, field.htmlId, field.label, field.placeholder).joinToString(" ").lowercase(Locale.ROOT)

  /**
   * Every field in one pass.
   *
   * 1. Resolve every field on its own (card-form context needs the whole list,
   *    so it is computed first).
   * 2. Per form, a lone password field that was taken for a new password is
   *    read as the login password, unless its text says it sets a password or
   *    the form has an identity field.
   */
  fun of(fields: List<Field>): Map<Int, Slot> {
    // A form is a card form when at least one of its fields resolves to CardNumber without
    // context.
    val card = fields.filter { of(it, false) == Slot.CardNumber }.map { it.form }.toSet()
    // associate keeps the last pair for a repeated id, so fields sharing an id end up with the
    // slot of the later one.
    val slots = fields.associate { it.id to of(it, it.form in card) }.toMutableMap()
    fields.groupBy { it.form }.values.forEach { inForm ->
      val fromThis =
        inForm.filter { it.type == "password" || slots.getValue(it.id).let { s -> s == Slot.Password || s == Slot.NewPassword } }
      // singleOrNull yields null unless exactly one field is of type password or holds a password
      // slot, so forms with a password plus a confirmation keep their slots.
      val own = fromThis.singleOrNull()?.takeIf { slots[it.id] == Slot.NewPassword && !SETS.containsMatchIn(text(it)) }
      // The rewrite to Password is skipped when any field in the form has a slot whose identity
      // flag is set.
      if (own != null && inForm.none { slots.getValue(it.id).identity }) slots[own.id] = Slot.Password
    }
    return slots
  }
}
