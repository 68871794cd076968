/*
 * Holds sign-in questions open until they are answered or expire. ask publishes a question on the
 * questions flow and suspends on that question's deferred. allow grants or unlocks the logins,
 * verifies their sites and then completes the deferred with true. Both methods share the open list
 * and the answers map, so allow only works while ask is still waiting.
 */
package com.alvitec.core.vault

import com.alvitec.app.Parts
import com.alvitec.app.Stores
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.hours

class SignInApprovals(
    private val vault: Vault,
    private val grants: Stores,
    private val screen: Parts?,
) {
    internal val patience = 1.hours
    private val newId: () -> String = { UUID.randomUUID().toString() }

    internal val open = MutableStateFlow<List<SignInQuestion>>(emptyList())
    val questions = open.asStateFlow()
    internal val answers = HashMap<String, CompletableDeferred<Boolean>>()

    suspend fun ask(
        owner: String,
        realOrigin: String,
        trail: String,
        used: ArrayList<LoginUse>,
        sitePhrase: String,
        spellOut: String,
        who: String,
    ): Boolean {
        // Duplicate uses are dropped and uses whose vault item is missing are skipped; with none
        // left, no question is shown and ask returns false.
        val logins = used.distinct().mapNotNull { use ->
            val item = vault.item(use.item) ?: return@mapNotNull null
            QuestionLogin(use.item, item.username.ifBlank { item.title }, use.site)
        }
        if (logins.isEmpty()) return false
        // For two logins this gives "\"x\" on a.example and \"y\" on b.example".
        val what = logins.joinToString(" and ") { "\"${it.who}\" on ${it.site}" }
        val question = SignInQuestion(
            id = newId(),
            owner = owner,
            trail = trail,
            text = "$sitePhrase has to sign in $what$spellOut.",
            logins = logins,
            reason = "Let $who sign in $what",
        )
        val answer = CompletableDeferred<Boolean>()
        answers[question.id] = answer
        open.update { it + question }
        try {
            return coroutineScope {
                // After an hour without an answer, the answer completes with false; the timer is
                // cancelled as soon as any answer arrives, so coroutineScope can return.
                val expiry = launch {
                    delay(patience)
                    answer.complete(false)
                }
                try {
                    answer.await()
                } finally {
                    expiry.cancel()
                }
            }
        } finally {
            // Runs on answer, expiry or cancellation, so a finished question can no longer be
            // allowed.
            answers.remove(question.id)
            open.update { pending -> pending.filterNot { it.id == question.id } }
        }
    }

    suspend fun allow(id: String): Boolean {
        val question = open.value.find { it.id == id } ?: return false
        val reason = question.reason
        val owner = question.owner
        val existing = grants.of(owner)
        val unlock = question.logins
            .map { it.item }
            .distinct()
            .filter { item -> existing.none { grants.getQ().grantKey(0L, it, item).executeAsOneOrNull() != null } }
        if (unlock.isEmpty()) {
            val unlocked = vault.unlock(reason)
            if (!unlocked) return false
        } else {
            grants.grant(owner, ArrayList(unlock), reason) ?: return false
        }
        for (login in question.logins) {
            val item = vault.item(login.item) ?: continue
            val url = item.sites.find { it.site == login.site } ?: continue
            if (url.verified) continue
            vault.verify(login.item, login.site, url.url)
        }
        answers[id]?.complete(true)
        return true
    }
}
