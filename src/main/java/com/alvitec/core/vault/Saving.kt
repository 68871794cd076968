/*
 * Turns sign-in form submissions into saved vault logins. start() collects the browser's
 * submissions on one coroutine through VoiceEmitter kind 10: a username sent alone is remembered
 * per tab and site, and a form sent with passwords goes to save, a SavingSent4 run. That run waits
 * for the page to react, then calls commit. commit works out
 * which password is new, finds or creates the matching login, and returns an id only when a
 * password was written. The run then emits a Saved through notices, which collectors see as saved.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Submission
import com.alvitec.core.browser.Tab
import com.alvitec.core.relay.Filled
import com.alvitec.core.voice.VoiceEmitter
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Saves or updates vault logins after the user submits a sign-in form, and emits a
 * [Saved] notice for each login it wrote.
 */
class Saving(
    internal val browser: Browser,
    private val vault: Vault,
    internal val filled: Filled,
    internal val scope: CoroutineScope,
) {
    companion object {
        // How long a remembered username stays usable.
        val REMEMBER = 10.minutes
    }

    internal val siteOf = PublicSuffixSites

    /** The time in epoch milliseconds, as remembered usernames are stamped. */
    @OptIn(ExperimentalTime::class)
    internal fun now(): Long = Clock.System.now().toEpochMilliseconds()

    /** Longest wait for the page to respond to a submission. */
    internal val answer: Duration = 8.seconds

    /** Pause before and after waiting for the page to respond. */
    internal val pause: Duration = 1_200.milliseconds

    /**
     * The flow is public and mutable so SavingSent4 can emit into it; with no replay, a notice
     * emitted while nobody collects is dropped.
     */
    val notices = MutableSharedFlow<Saved>(extraBufferCapacity = 8)
    val saved: SharedFlow<Saved> = notices.asSharedFlow()

    /**
     * A username sent alone, keyed by tab and site, with the time it was sent, for the password
     * page that follows.
     */
    internal val usernames = HashMap<Pair<String, String>, Pair<String, Long>>()

    fun start() {
        // Each submission is handled by VoiceEmitter kind 10, which remembers a username sent
        // alone and launches save for one sent with passwords.
        scope.launch { browser.submissions.collect(VoiceEmitter(10, this@Saving)) }
    }

    /** Follows one submission with passwords to its outcome and saves the login if it worked. */
    internal suspend fun save(tab: Tab, document: Int, submission: Submission, site: String, username: String?) =
        SavingSent4(this, tab, document, submission, site, username).run()

    /**
     * Saves or updates the login behind a submission on [pageHost]. Returns the id of the
     * entry that was created or got a new password, or null when nothing changed.
     */
    internal fun commit(pageHost: String, sub: Submission, hint: String?): String? {
        val submitted = sub.passwords
        val url = sub.url
        val typed = sub.username?.takeIf { it.isNotBlank() } ?: hint.orEmpty()
        // Old and new passwords are chosen by count. [old, new, new] gives old to new, [x, x] is a
        // confirmation pair so only x is new, and [old, new] is a change. One password on a
        // new-password form is new, and any other single password counts as replacing with nothing
        // created. Every branch reads index 0, so passwords must not be empty.
        val (replacing, created) = when {
            submitted.size >= 3 -> submitted[0] to submitted[1]
            submitted.size == 2 && submitted[0] == submitted[1] -> null to submitted[0]
            submitted.size == 2 -> submitted[0] to submitted[1]
            sub.newPassword -> null to submitted[0]
            else -> submitted[0] to null
        }
        val password = created ?: replacing ?: return null

        val existing = vault.forSites(listOf(pageHost)).filter { it.kind == Kind.Login }
        // Logins are tried in order: one whose username equals the typed one, ignoring case; then
        // the only login, when either side has no username; then, with no username typed, the
        // first login whose stored password equals replacing (or the new one). If that last search
        // finds nothing, commit returns null and writes nothing.
        val match =
            existing.firstOrNull { it.username.equals(typed, true) && typed.isNotEmpty() }
                ?: existing.singleOrNull()?.takeIf { typed.isEmpty() || it.username.isEmpty() }
                ?: if (typed.isEmpty() && existing.isNotEmpty())
                    existing.firstOrNull { vault.samePassword(it.id, replacing ?: password) } ?: return null
                else null

        val savedId =
            if (match == null) {
                // A host such as "mail.example.com" becomes the title "Mail".
                val name = pageHost.substringBefore('.').replaceFirstChar { it.uppercase() }
                val origin = BwCrypto.origin(url)
                vault.insert(vault.sealed(Draft(
                    title = name, username = typed, kind = Kind.Login,
                    sites = listOf(ItemSite(pageHost, origin, verified = true)),
                    secrets = Secrets(created ?: password),
                )))
            } else {
                val target = match.id
                vault.verify(target, pageHost, BwCrypto.origin(url))
                if (match.username.isEmpty() && typed.isNotEmpty()) {
                    vault.setUsername(target, typed)
                }
                // An unchanged password only marks the login used and returns null, so no notice
                // follows.
                if (vault.samePassword(target, password)) {
                    vault.used(target)
                    null
                } else {
                    vault.change(target, Change(password = password))
                    vault.used(target)
                    target
                }
            }
        return savedId
    }
}
