/*
 * The sign-in runner behind the page's sign-in line. signIn brings the tab to the site's sign-in
 * form (SignInPage.reach), fills a saved login (Filler.fillItem) and submits it (SignInSubmit);
 * a form that asks for the identifier first gets the password on its next step. signInWith does
 * the same with the phone or email of the user's identity (Filler.fillIdentity), for a site with
 * no saved login. Each step is told to the caller's line; the result is the line's ended state.
 */
package com.alvitec.core.vault

import androidx.compose.runtime.MutableState
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Outcome
import com.alvitec.core.browser.Tab
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Signs the user in on a tab's page, with a saved login or with their identity. */
class SignIn(
    private val browser: Browser,
    private val vault: Vault,
    private val filler: Filler,
    private val page: SignInPage,
) {
    /**
     * Signs in to [tab]'s page with the saved login [item], whose secrets come from [source];
     * [prompt] holds the page where the line was put away, cleared so that this sign-in shows.
     */
    suspend fun signIn(
        tab: Tab,
        item: String,
        source: SecretSource,
        prompt: MutableState<String?>,
        step: (String) -> Unit,
    ): SignInLine.Ended {
        prompt.value = null
        val meta = vault.item(item)?.takeIf { it.deletedAt == null }
            ?: return SignInLine.Ended("This login is no longer in Passwords")
        val site = PublicSuffixSites.site(tab.state.value.url)
        step("Finding the sign-in form")
        if (!page.reach(tab)) return SignInLine.Ended("No sign-in form on this page", retry = true)
        // The first round may fill only the identifier; the second fills the password step.
        repeat(2) {
            step("Filling in")
            val done = when (val result = filler.fillItem(tab, item, source, site, null, true)) {
                is FillResult.Refused -> return SignInLine.Ended(result.reason, retry = true)
                is FillResult.Done -> result
            }
            step("Signing in")
            submit(tab, done)?.let { return it }
            if (Slot.Password in done.slots) {
                return SignInLine.Ended("Signed in as ${SignInLine.who(meta)}", notice = true, filled = true)
            }
            step("Waiting for the password step")
            // The next page asks for the login once its password field shows.
            withTimeoutOrNull(15.seconds) { tab.state.first { Ask.Login in it.asks } }
                ?: return SignInLine.Ended("The page didn't ask for the password", retry = true, untilForm = true)
        }
        return SignInLine.Ended("The page asked for the identifier again", retry = true)
    }

    /**
     * Signs in to [site] on [tab] with the phone or email of the user's identity that [account]
     * (the user's words) names; [step] gets who it is for once known, and each step.
     */
    suspend fun signInWith(
        tab: Tab,
        site: String,
        account: String,
        source: SecretSource,
        step: (String?, String) -> Unit,
    ): SignInLine.Ended {
        step(null, "Finding the sign-in form")
        if (!page.reach(tab)) return SignInLine.Ended("No sign-in form on this page", retry = true)
        step(null, "Filling in")
        val done = when (val result = filler.fillIdentity(tab, account, source, site, setOf(Slot.Phone, Slot.Email), null)) {
            is FillResult.Refused -> return SignInLine.Ended(result.reason, retry = true)
            is FillResult.Done -> result
        }
        step(done.items.firstNotNullOfOrNull { vault.item(it)?.title }, "Signing in")
        submit(tab, done)?.let { return it }
        return SignInLine.Ended("Sent · finish signing in on the page", notice = true, filled = true)
    }

    /** Submits the filled form; the ended line when that failed, else null. */
    private suspend fun submit(tab: Tab, done: FillResult.Done): SignInLine.Ended? {
        val sent = runCatching { browser.working(tab) { SignInSubmit.invoke(it, done) } }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        return if (sent is Outcome.Ok) null else SignInLine.Ended("Couldn't send the sign-in form", retry = true)
    }
}
