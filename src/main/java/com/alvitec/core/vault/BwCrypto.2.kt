/*
 * BwCrypto's fill helpers, cut from BwCrypto.kt while core.browser.Tab and Filler's patterns wait
 * in this folder; they stand as extensions of the BwCrypto object, so callers name them the same.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.FieldButton
import com.alvitec.core.browser.FrameFields
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Why fill is off for this tab, or null when it may fill: waits up to
 * [Filler.CHECK_WAIT] for the page's security check to leave Checking.
 **/
suspend fun BwCrypto.checked(tab: Tab): String? {
    // A wait that ends without a verdict is reported the same way as a timeout.
    val verdict = withTimeoutOrNull(Filler.CHECK_WAIT) { tab.state.first { it.shield != Shield.Checking }.shield }
        ?: return "The security check didn't finish, so nothing fills."
    // Only a Failed verdict blocks filling; every other verdict returns null.
    return if (verdict is Shield.Failed) "Fill is off · this page failed the security check" else null
}

/**
 * The search order is: a button in the form whose name matches SUBMIT, then a button in the
 * form flagged as submit, then a SUBMIT-named button anywhere in the frame. A negative form
 * empties the first two lists, so only the frame-wide search runs, and NOT_SUBMIT names are
 * always skipped.
 */
fun BwCrypto.submitButton(fields: FrameFields, form: Int): FieldButton? {
    val buttons = fields.buttons.filter { form >= 0 && it.form == form }
    return buttons.firstOrNull {
        Filler.SUBMIT.containsMatchIn(it.name) && !Filler.NOT_SUBMIT.containsMatchIn(it.name)
    } ?: buttons.firstOrNull {
        it.submit && !Filler.NOT_SUBMIT.containsMatchIn(it.name)
    } ?: fields.buttons.firstOrNull {
        Filler.SUBMIT.containsMatchIn(it.name) && !Filler.NOT_SUBMIT.containsMatchIn(it.name)
    }
}
