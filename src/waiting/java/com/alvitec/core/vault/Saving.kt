/*
 * Turns sign-in form submissions into saved vault logins. start() reads browser notices on one
 * coroutine: it hands a sent form to a SavingSent4 run, and it records a username per tab for fill
 * and copy notices. That run waits for the page to react, then calls commit. commit works out
 * which password is new, finds or creates the matching login, and returns an id only when a
 * password was written. The run then emits a Saved through notices, which collectors see as saved.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Submission
import com.alvitec.core.relay.Filled
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Saves or updates vault logins after the user submits a sign-in form, and emits a
 * [Saved] notice for each login it wrote.
 */
class Saving(
    private val browser: Browser,
    private val vault: Vault,
    private val filled: Filled,
    private val scope: CoroutineScope,
) {
    companion object {
        // How long a remembered username stays usable.
        val REMEMBER = 10.minutes
    }

    private val siteOf = PublicSuffixSites

    @OptIn(ExperimentalTime::class)
    private val now: () -> Instant = { Clock.System.now() }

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

    /** What the user might enter as a username, in case the page left the field unread. */
    private val usernames = HashMap<Int, String>()

    fun start() {
        scope.launch {
            // Each Sent notice is handled inline, so the loop takes no further notice until that
            // run ends, which can take about 18.4 seconds (two 1.2 s pauses plus two 8 s waits)
            // before commit.
            for (notice in browser.notices) {
                val t = browser.tabs.value.find { it.id == notice.tab } ?: continue
                when (notice) {
                    is Filled.Sent -> SavingSent4(this@Saving, t, notice.document, notice.submission, notice.site, filled.offered(notice.tab)).run()

                    is Filled.Fill -> usernames[notice.tab] = notice.username

                    // Forget the remembered username after a while unless it was replaced.
                    is Filled.Copied -> {
                        // A null username leaves the map untouched. The timer clears the entry
                        // only if it still holds this value: copying "a" and then "b" five minutes
                        // later keeps "b" when the first timer fires, and "b" is dropped at
                        // fifteen minutes.
                        notice.username?.let {
                            usernames[notice.tab] = it
                            scope.launch {
                                delay(REMEMBER)
                                if (usernames[notice.tab] == it) usernames.remove(notice.tab)
                            }
                        }
                    }
                }
            }
        }
    }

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
