/*
 * Follows one submitted sign-in form to its outcome and saves the login only when the attempt
 * seems to have worked. run waits for the page to drop its login form or navigate, and lets a new
 * page finish loading. It then reads the tab state and passes the submission to Saving.commit,
 * emitting a Saved for a written login or for a missing screen lock.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.Submission
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class SavingSent4(
    private val saving: Saving,
    private val tab: Tab,
    private val document: Int,
    private val submission: Submission,
    private val site: String,
    private val remembered: String?,
) {
    suspend fun run() {
        // Give the page time to answer: it either drops the login form or navigates away.
        val deadline = saving.answer
        val settle = saving.pause
        delay(settle)
        withTimeoutOrNull(deadline) {
            while (tab.documents == document) {
                val s = tab.state.value
                // This return leaves only the timeout block, ending the wait early once the login
                // form is gone.
                if (Ask.Login !in s.asks) return@withTimeoutOrNull
                delay(250)
            }
        }
        if (tab.documents != document) {
            // It navigated, so allow the next page a moment to finish before the final look.
            withTimeoutOrNull(deadline) {
                while (tab.state.value.progress < 100) delay(250)
            }
        }
        delay(settle)

        val at = tab.current.value
        val tabId = tab.id
        val s = tab.state.value

        // A broken page settles nothing about whether the password was any good.
        if (at.shield is Shield.Failed) return

        // A login form still on the same page, or a login or new-password form on the
        // next one, means the attempt did not go through.
        val stayed = Ask.Login in s.asks && tab.documents == document
        // Moving from a single-password login to another login form counts as a failed sign-in,
        // and moving from a sign-up or change to another new-password form counts as a rejected
        // one.
        val vanished = tab.documents != document && submission.passwords.size == 1 && !submission.newPassword && Ask.Login in s.asks
        val createdElsewhere = tab.documents != document && (submission.newPassword || submission.passwords.size >= 2) && Ask.NewPassword in s.asks
        if (stayed || vanished || createdElsewhere) return

        val id =
            try {
                // A null from commit ends run without a notice; the screen-lock case always emits,
                // with a null id.
                saving.commit(site, submission, remembered)?.let { Saved(tabId, it, null) }
            } catch (_: NoScreenLock) {
                Saved(tabId, null, "Saving passwords needs a screen lock")
            } ?: return
        saving.notices.emit(id)
    }
}
