/*
 * Checks how Slots assigns each form field a slot, both for a whole field list and for one field
 * judged alone.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.Field
import org.junit.Assert.assertEquals
import org.junit.Test

class SlotsTest {
    @Test
    fun loginFormFieldsAreClassified() {
        val fields = listOf(
            Field(1, "input", type = "email", name = "login_email", form = 0),
            Field(2, "input", type = "password", autocomplete = "new-password", name = "pass", form = 0),
            Field(3, "input", type = "text", name = "q", placeholder = "Search", form = 1),
        )
        // A lone password field marked as a new password is read as the login password.
        assertEquals(mapOf(1 to Slot.Email, 2 to Slot.Password, 3 to Slot.Unknown), Slots.of(fields))
        // With a name field the form is a sign-up form, so the new password stays.
        val signUp = fields.take(2) + Field(4, "input", name = "full_name", form = 0)
        assertEquals(Slot.NewPassword, Slots.of(signUp).getValue(2))
    }

    @Test
    fun cardFormFieldsAreClassified() {
        val fields = listOf(
            Field(1, "input", name = "cardnumber", form = 2),
            Field(2, "input", name = "name", form = 2),
            Field(3, "input", label = "Expiry month", form = 2),
            Field(4, "input", name = "cvc", form = 2),
            Field(5, "input", autocomplete = "cc-exp cc-exp-month", form = 2),
            Field(6, "input", name = "name", form = 3),
        )
        // Fields 2 and 6 share the name "name" but differ by form: beside card fields it is the
        // card holder, while alone in form 3 it is a full name. A month label and a cc-exp-month
        // token both give the expiry month.
        assertEquals(
            mapOf(
                1 to Slot.CardNumber, 2 to Slot.CardHolder, 3 to Slot.CardExpMonth,
                4 to Slot.CardCode, 5 to Slot.CardExpMonth, 6 to Slot.FullName,
            ),
            Slots.of(fields),
        )
    }

    @Test
    fun codeFieldsAreToldFromDialCodes() {
        // An otp name on a tel field of length 6 gives a code.
        assertEquals(Slot.Code, Slots.of(Field(1, "input", type = "tel", name = "otp_code", maxLength = 6), false))
        // A label saying "country code" gives a dial code, not a one-time code.
        assertEquals(Slot.Country, Slots.of(Field(2, "input", label = "Country code"), false))
        // "code" in the name is not enough when the field allows 20 characters.
        assertEquals(Slot.Unknown, Slots.of(Field(3, "input", name = "promo code", maxLength = 20), false))
        // An email type wins over a label that also mentions phone.
        assertEquals(Slot.Username, Slots.of(Field(4, "input", type = "email", label = "Email or phone"), false))
    }
}
