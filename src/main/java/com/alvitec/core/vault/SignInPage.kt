/*
 * SignInPage turns the `sign_in` command into a call to sign with the trimmed url, and offers
 * reach to bring a tab to a sign-in form. reach runs at most two rounds. Each round checks atForm,
 * and if no form is found it reads the page's text rows and taps the first entry named as a way to
 * sign in. atForm first waits for the page, then scans the tab's frames for login fields within
 * askWait. If that scan times out or finds none, it falls back to the tab's login ask and
 * identifierStep.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.BrowserTools
import com.alvitec.core.browser.Step
import com.alvitec.core.browser.Tab
import com.alvitec.app.ui.askForSignIn
import com.alvitec.core.request.Command
import com.alvitec.core.request.CommandCall

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The `sign_in` command: brings a tab to a site's sign-in form, so the
 * user can be signed in with a saved login, else with the phone or email
 * of their identity.
 */
class SignInPage(
    internal val browser: Browser,
    private val tools: BrowserTools,
    internal val vault: Vault,
    internal val identities: IdentityAsks,
    private val scope: CoroutineScope,
) {
    internal val siteOf = PublicSuffixSites
    /**
     * The limit applies only to the frame scan in atForm, not to the wait that runs before it.
     */
    private val askWait: Duration = 3.toDuration(DurationUnit.SECONDS)

    val command = Command(
        "sign_in",
        "Sign the user in to a site: to their saved login's form, else " +
            "with the phone or email of their identity; url: the site's sign-in " +
            "page, such as https://www.figma.com/login, else its home page",
        { call ->
            val url = (call as CommandCall).url
            // A missing url becomes a usage message in the command's reply instead of an error.
            if (url == null) "sign_in needs url: the page to sign in at, such as " +
                "https://www.figma.com/login, else a page of the site."
            else sign(url.trim())
        },
        4,
    )

    /**
     * Opens [url] in a shown tab and, in the background, brings it to the sign-in form and posts
     * what can be done there; the reply says where.
     */
    private fun sign(url: String): String {
        val site = siteOf.site(url) ?: return "sign_in needs a web address, not $url"
        val tab = browser.openUser(url, show = true)
        scope.launch { askForSignIn(tab, null, site, "") }
        return "Opened $site to sign in"
    }

    /** Whether the tab shows a sign-in form: login fields, a login ask,
     *  or the identifier step of a sign-in flow. */
    suspend fun atForm(tab: Tab): Boolean {
        // Let the page settle first; a failed wait is ignored.
        runCatching { tools.settle(tab, false) }
        // A scan that finds login fields returns true directly. A timeout, or a scan that finds
        // none, moves on to the checks below.
        withTimeoutOrNull(askWait) {
            browser.working(tab) { view -> view.fields() }.any { frame ->
                val slots = Slots.of(frame.fields)
                frame.fields.any { Handles.part(Kind.Login, slots.getValue(it.id)) != null }
            }
        }?.let { if (it) return true }
        // This line runs when the frame scan timed out or found no login fields.
        return Ask.Login in tab.state.value.asks || identifierStep(tab)
    }

    /** Whether a frame has an editable identifier field (email or username
     *  when the vault holds a login for the site, else phone or email) with
     *  a button beside it that moves the flow forward. */
    suspend fun identifierStep(tab: Tab): Boolean {
        // A url with no known site never counts as an identifier step.
        val site = siteOf.site(tab.state.value.url) ?: return false
        val loginHolder = vault.forSites(listOf(site)).any { it.kind == Kind.Login }
        // Suppose the vault holds a login for the site. Then Email or Username fields count, and
        // they must share a form with the first login field. With no saved login, Phone or Email
        // fields count in any form.
        val own = if (loginHolder) setOf(Slot.Email, Slot.Username) else setOf(Slot.Phone, Slot.Email)
        // Any failure while reading frames counts as false.
        return runCatching {
            browser.working(tab) { view -> view.fields() }.any { frame ->
                val slots = Slots.of(frame.fields)
                val identifier = frame.fields.firstOrNull {
                    Handles.part(Kind.Login, slots.getValue(it.id)) != null
                }
                val logins = identifier?.form
                // A field whose form is below zero accepts any button in its frame. A button named
                // "Continue" qualifies, but "Continue with Google" does not, because OTHER_WAY
                // matches it.
                frame.fields.any {
                    it.editable && slots[it.id] in own &&
                        (!loginHolder || (logins != null && it.form == logins)) &&
                        frame.buttons?.any { b ->
                            (it.form < 0 || b.form == it.form) &&
                                GO_ON.containsMatchIn(b.name) &&
                                !OTHER_WAY.containsMatchIn(b.name)
                        } == true
                }
            }
        }.getOrDefault(false)
    }

    /** Brings the tab to the sign-in form, tapping up to two entries that
     *  name a way to sign in. */
    suspend fun reach(tab: Tab): Boolean {
        repeat(2) {
            // A tab that has closed ends reach with false.
            if (browser.tab(tab.id) == null) return false
            if (atForm(tab)) return true
            // Read the page's rows and tap the first link, button or menu
            // item whose name is a way to sign in.
            val page = runCatching { tools.screen(tab.id) }.getOrNull() ?: return false
            // A row like `[e12] link "Sign in with email"` gives e12. A row `[e3] button "Sign
            // up"` is skipped, because ENTRY_NAME must match the whole name. If no row matches,
            // reach returns false.
            val entry = page.lines().firstNotNullOfOrNull { line ->
                ENTRY_LINE.find(line)
                    ?.takeIf { ENTRY_NAME.matches(it.groupValues[2].trim()) }
                    ?.groupValues?.get(1)
            } ?: return false
            // A failed tap is ignored; the next round or the final check decides the result.
            runCatching { tools.act(tab.id, listOf(Step.Tap(entry))) }
        }
        // After two taps, only this last check decides whether the form was reached.
        return if (browser.tab(tab.id) != null) atForm(tab) else false
    }

    /**
     * GO_ON, OTHER_WAY and ENTRY_NAME ignore case. ENTRY_LINE does not, and it needs a ref of the
     * letter e followed by digits.
     */
    private companion object {
        /** Button names that move a sign-in flow forward. */
        val GO_ON = Regex(
            "next|continue|sign.?in|log.?in|(send|get).?(me.?)?(a.?)?(code|link)|" +
                "siguiente|continuar|acceder|entrar|iniciar",
            RegexOption.IGNORE_CASE,
        )

        /** Button names of other ways in, which are never taken. */
        val OTHER_WAY = Regex("google|apple|facebook|microsoft|passkey|qr", RegexOption.IGNORE_CASE)

        /** A link, button or menu item row of the page's text: its ref and its name. */
        val ENTRY_LINE = Regex(
            """^\[(e\d+)] (?:link|button|menuitem) "([^"]*)"""",
        )

        /** Entry names that lead to signing in, optionally by phone or email. */
        val ENTRY_NAME = Regex(
            "(log ?in|sign ?in|acceder|entrar|iniciar sesi[oó]n|" +
                "inicia sesi[oó]n|anmelden|connexion|se connecter)" +
                "( (by|with) (phone( number)?|e-?mail))?",
            RegexOption.IGNORE_CASE,
        )
    }
}
