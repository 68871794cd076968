/*
 * Submits a filled sign-in form through the tab, in the frame where it was filled.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.WebViewTab

object SignInSubmit {
    /**
     * Submits the last filled form: through its submit button when it has one,
     * otherwise through the last of its fields.
     */
    suspend fun invoke(tab: WebViewTab, last: FillResult.Done): Any? {
        val frame = last.frame
        val submit = last.submit
        // last() throws when there is no button and the field list is empty.
        val field = submit?.id ?: last.fields.last()
        return tab.bridge.submit(frame, field)
    }
}
