/*
 * Gathers small actions, each taking the object it acts on, so a caller can bind one to its
 * receiver and pass it on as a no-argument callback. Most forward a single call. The larger ones
 * cache the vault login check against a change counter and prune per-tab translation state to the
 * open tabs (the library bodies R8 merged in here stand in SpendAction.2.kt). The Ask
 * actions move the answer sheet through closing, stopping, restarting, opening the cited source
 * and running a waiting action. The object holds no state of its own, and all changes land on the
 * receivers.
 */
package com.alvitec.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.browser.Prompts
import com.alvitec.core.agents.TaskHost
import com.alvitec.core.backend.Backend
import com.alvitec.core.browser.Tab
import com.alvitec.core.modes.Modes
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Shown
import com.alvitec.core.shell.TaskPort
import com.alvitec.core.translate.Translator
import com.alvitec.core.vault.Kind
import com.alvitec.core.voice.Voice
import kotlinx.coroutines.flow.update

/** Actions bound to a single receiver, handed out as no-argument callbacks. */
object SpendAction {
    /** Clear the unreachable flag. */
    fun reloadModes(receiver: Modes) {
        receiver.unreachable.value = false
    }

    /** The provider's context-menu data. */
    fun data(receiver: TextContextMenuDataProvider) = receiver.data()

    /** Open the WebView app's store listing: the market scheme first, the HTTPS page as fallback. */
    fun openWebViewStore(context: MainActivity) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"))
        // Each start has its own try, so a missing handler for the market scheme falls through to
        // the web link, and a failure there is swallowed.
        try {
            context.startActivity(market)
        } catch (_: ActivityNotFoundException) {
            val web = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"),
            )
            try {
                context.startActivity(web)
            } catch (_: ActivityNotFoundException) {
                // Nothing can open either link; ignored.
            }
        }
    }

    /** Whether the vault holds a login, re-checked only when the vault has changed. */
    fun refreshLogin(wiring: Wiring): Boolean {
        // The cached answer is reused until the vault's change count moves.
        val have = wiring.vault.changes.value
        // Example: with changes at 5 and loginsAt at 4, all items are rescanned and 5 is stored,
        // and later calls while changes stays at 5 skip the scan and return the cached flag.
        if (have != wiring.loginsAt) {
            wiring.hasLogin = wiring.vault.items().any { it.kind == Kind.Login }
            wiring.loginsAt = have
        }
        return wiring.hasLogin
    }

    /** Drop the translation state of tabs that are no longer open, cancelling their sessions. */
    fun endPrivate(translator: Translator) {
        // The set of open tab ids, and every map below keeps only entries keyed by these.
        val tabIds = translator.browser.tabs.value.map { it.id }.toSet()
        val stale = translator.sessions.keys.filter { it !in tabIds }
        for (id in stale) {
            // Example: with open tabs {1, 2} and sessions for tabs 1 and 3, session 3 is removed
            // and its job, if any, is cancelled.
            translator.sessions.remove(id)?.job?.cancel()
        }
        translator.parked.keys.retainAll(tabIds)
        translator.memoed.keys.retainAll(tabIds)
        // update swaps each flow's map for a filtered copy atomically, so collectors see one new
        // map per flow.
        translator.translations.update { it.filterKeys { key -> key in tabIds } }
        translator.detected.update { it.filterKeys { key -> key in tabIds } }
    }

    /** Close the answer sheet and open its question as a search. */
    fun closeAsk(ask: Ask) {
        // With no sheet or no question this does nothing, and the question is taken before the
        // sheet closes.
        val q = ask.current.value?.question ?: return
        ask.close()
        ask.shell.open(ask.searchUrl(q), ask.over.isPrivate)
    }

    /** Cancel an in-flight answer and show it as stopped. */
    fun stopAsk(ask: Ask) {
        val sheet = ask.current.value ?: return
        // Only a Working sheet is stopped, and finished or failed sheets are left unchanged.
        if (sheet.shown !is Shown.Working) return
        ask.job?.cancel()
        // The sheet keeps its question and now shows a Failed state with the text "Stopped".
        ask.show(sheet.question, Shown.Failed("Stopped"))
    }

    /** Close the sheet and open the answer's cited source. */
    fun openAnswerSource(ask: Ask) {
        // Only an Answer with a source opens anything, and any other state returns without closing
        // the sheet.
        val source = (ask.current.value?.shown as? Shown.Answer)?.source ?: return
        ask.close()
        ask.shell.open(source.url, ask.over.isPrivate)
    }

    /** Run the waiting action once and close the sheet. */
    fun runWaiting(ask: Ask) {
        val waiting = ask.waiting ?: return
        // Cleared before closing and running, so the action runs at most once even if it or
        // close() calls back into this method.
        ask.waiting = null
        ask.close()
        waiting()
    }

    /** Start a new answer for the sheet's question. */
    fun startAsk(ask: Ask) {
        val q = ask.current.value?.question ?: return
        // Restarts with the same question, and with no sheet this does nothing.
        ask.start(q)
    }

    /** Reload the tab. */
    fun reloadTab(receiver: Tab) {
        receiver.reload()
    }

    /** Clear the pressed prompt. */
    fun clearPressing(receiver: Prompts) {
        receiver.pressing.value = null
    }

    /** Remove the stored sealed entry and clear the current value. */
    fun clearBackend(backend: Backend) {
        // apply() writes the removal asynchronously, while current is cleared at once either way.
        backend.store.prefs.edit().remove("sealed").apply()
        backend.current.value = null
    }

    /** Tell the voice controller it was touched. */
    fun touchVoice(receiver: Voice) {
        receiver.touched()
    }

    /** Close the task sheet. */
    fun closeTaskSheet(receiver: TaskPort) {
        receiver.closeSheet()
    }

    /** Hold the task host's wake lock for up to 16 minutes. */
    fun acquireWake(receiver: TaskHost) {
        (receiver as TaskNotices).wake.acquire(16 * 60_000L)
    }
}
