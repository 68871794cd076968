/*
 * Decides whether a focused field belongs to signing in, first by its slot, then by its tag and
 * input type.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.Field
import com.alvitec.core.browser.FieldFocus

/** The choices for what a field can be filled with. */
internal class FillChoices {
    /**
     * Must be assigned before use, because reading an unset lateinit property throws.
     */
    lateinit var vault: Vault
    lateinit var codes: Codes

    companion object {
        /**
         * Whether the focused field is part of signing in: always for password
         * fields, and with [looksLikeAField] also for username, email and plain
         * text inputs.
         */
        @JvmStatic
        fun signIn(focus: FieldFocus, looksLikeAField: Boolean): Boolean {
            val field: Field = focus.field
            val slot = Slots.of(field, false)

            if (slot == Slot.Password || slot == Slot.NewPassword) return true
            if (!looksLikeAField) return false

            // An Unknown slot passes only for an input typed text, email, tel or empty, so an
            // input typed "number" returns false.
            return slot == Slot.Username || slot == Slot.Email ||
                (slot == Slot.Unknown && field.tag == "input" &&
                    field.type in setOf("text", "email", "tel", ""))
        }
    }
}
