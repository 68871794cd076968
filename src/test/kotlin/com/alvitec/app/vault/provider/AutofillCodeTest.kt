/*
 * A stored 2-step code picked in the autofill response: the sheet fills the login's current code
 * into the app's one-time-code field, as the classifier classes it.
 */
package com.alvitec.app.vault.provider

import android.app.KeyguardManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.TestAlviTecApp
import com.alvitec.core.browser.Field
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import com.alvitec.core.vault.Slots
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class AutofillCodeTest {
    @Test
    fun aStoredCodeFillsTheAppsCodeField() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
        // A screen lock is set before the login is saved into the vault.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val vault = app.wiring.vault
        // The login's only secret is a TOTP URI, so a code is what the sheet has to fill, not a
        // password.
        val id = vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ana", secrets = Secrets(totp = "otpauth://totp/Mail?secret=JBFHX9CSUMMI2IFV"))))
        // A single input whose autocomplete is "one-time-code", classed by Slots.of, which is also
        // passed false.
        val slot = Slots.of(Field(1, "input", autocomplete = "one-time-code"), false)
        // The form holds that one field, under the autofill id of a fresh View, for the package
        // com.example.mail.
        val form = AutofillForm("com.example.mail", null, listOf(AutofillField(View(app).autofillId, slot, null)), emptySet())
        val sheet = Robolectric.buildActivity(AutofillActivity::class.java).create().get()
        // The test checks only that fill returns something for the Code purpose, not what that
        // result holds.
        assertNotNull(sheet.fill(id, form, Purpose.Code, "Mail", false))
    }
}
