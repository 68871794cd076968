/*
 * Submits a pressed sign-in form through the tab, in the frame where it was pressed.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.WebViewTab

object SignInSubmit {
    /**
     * Submits the last pressed form: through its button when it has one,
     * otherwise through the last of its fields.
     */
    suspend fun invoke(tab: WebViewTab, last: SignIn.Pressed): Any? {
        val frame = last.frame
        val submit = last.button
        // last() throws when there is no button and the field list is empty.
        val field = submit?.id ?: last.fields.last()
        return tab.submit(field, frame)
    }
}
