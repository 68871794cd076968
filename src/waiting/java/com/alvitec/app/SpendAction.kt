/*
 * Gathers small actions, each taking the object it acts on, so a caller can bind one to its
 * receiver and pass it on as a no-argument callback. Most forward a single call. The larger ones
 * flush queued focus invalidations by walking the modifier chain upward, cache the vault login
 * check against a change counter, and prune per-tab translation state to the open tabs. The Ask
 * actions move the answer sheet through closing, stopping, restarting, opening the cited source
 * and running a waiting action. The object holds no state of its own, and all changes land on the
 * receivers.
 */
package com.alvitec.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.platform.WeakCache
import androidx.room.driver.SupportSQLiteConnectionPool
import androidx.work.impl.WorkDatabase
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
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update

/** Actions bound to a single receiver, handed out as no-argument callbacks. */
object SpendAction {
    /** Clear the unreachable flag. */
    fun reloadModes(receiver: Modes) {
        receiver.unreachable.value = false
    }

    /** Request focus for the focusable's target node. */
    fun requestFocus(receiver: FocusableNode): Boolean =
        receiver.focusTargetNode.requestFocus()

    /** The provider's context-menu data. */
    fun data(receiver: TextContextMenuDataProvider) = receiver.data()

    /** Deliver every queued focus invalidation in one pass. */
    fun invalidateFocus(manager: FocusInvalidationManager) {
        // Nodes above the active target receive its state (or ActiveParent past the first focus target);
        // every queued event node left over becomes inactive.
        val focusTargetNodes = manager.focusTargetNodes
        val focusEventNodes = manager.focusEventNodes
        val focusOwner = manager.focusOwner
        // Read once, so the whole dispatch uses this target, while the final check below reads the
        // owner's target again.
        val activeNode = focusOwner.activeFocusTargetNode
        if (activeNode == null) {
            // With no active target, every queued event node gets Inactive, and each entry must be
            // a FocusEventModifierNode or the cast throws.
            focusEventNodes.forEach { (it as FocusEventModifierNode).onFocusEvent(FocusStateImpl.Inactive) }
        } else if (activeNode.isAttached) {
            // A queued active target is invalidated first, so the state read on the next line is
            // taken after its own invalidation.
            if (focusTargetNodes.contains(activeNode)) activeNode.invalidateFocus()
            val focusState = activeNode.focusState
            if (!activeNode.node.isAttached) {
                // Throws when the target's modifier node is detached, even though the target
                // itself passed the attached check above.
                throw IllegalStateException("visitAncestors called on an unattached node")
            }
            var parent: Modifier.Node? = activeNode.node
            var layoutNode: LayoutNode? = activeNode.requireLayoutNode()
            var activeParentCount = 0
            // Only nodes whose kind set has one of these two bits are examined, and only the 0x400
            // bit advances the counter.
            val mask = 0x400 or 0x1000
            while (layoutNode != null) {
                // A layout node whose head aggregate has neither bit is skipped whole, and the
                // walk resumes at the next layout parent's tail.
                if (layoutNode.nodes.head.aggregateChildKindSet and mask != 0) {
                    while (parent != null) {
                        val kindSet = parent.kindSet
                        if (kindSet and mask != 0) {
                            if (kindSet and 0x400 != 0) activeParentCount++
                            if (parent is FocusEventModifierNode && focusEventNodes.contains(parent)) {
                                // Example: with one 0x400 node seen so far (count 1), a queued
                                // event node gets the target's own state, and after a second one
                                // (count 2) it gets ActiveParent.
                                if (activeParentCount <= 1) {
                                    parent.onFocusEvent(focusState)
                                } else {
                                    parent.onFocusEvent(FocusStateImpl.ActiveParent)
                                }
                                // Removal keeps this ancestor from also receiving Inactive in the
                                // leftover pass.
                                focusEventNodes.remove(parent)
                            }
                        }
                        parent = parent.parent
                    }
                }
                layoutNode = layoutNode.parent
                parent = layoutNode?.nodes?.tail
            }
            focusEventNodes.forEach { (it as FocusEventModifierNode).onFocusEvent(FocusStateImpl.Inactive) }
        }
        // Rechecked after dispatch: with no target, or with an Inactive root, the owner's focus is
        // cleared.
        if (focusOwner.activeFocusTargetNode == null ||
            focusOwner.rootFocusNode.focusState == FocusStateImpl.Inactive
        ) {
            focusOwner.clearOwnerFocus()
        }
        // Both queues and the scheduled flag are reset on every path, whether or not any node was
        // notified.
        focusTargetNodes.clear()
        focusEventNodes.clear()
        manager.isInvalidationScheduled = false
    }

    /** Mark the view important for content capture and wrap its capture session, or null without one. */
    fun attachCaptureCache(view: View): Any? {
        view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_YES)
        // Importance is set before the session is read, and when there is no session nothing is
        // wrapped and null is returned.
        val session = view.contentCaptureSession ?: return null
        return WeakCache(21, false).apply {
            this.values = session
            this.referenceQueue = view
        }
    }

    /** Cancel the database's coroutine scope and close its connection pool. */
    fun closeDatabase(database: WorkDatabase) {
        // The scope is cancelled before the pool closes, and the cast throws if the connection
        // manager's body is not a SupportSQLiteConnectionPool.
        database.coroutineScope.cancel()
        database.invalidationTracker
        (database.connectionManager.body as SupportSQLiteConnectionPool).close()
    }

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
        ask.show(sheet.question, Shown.Failed().apply { what = "Stopped" })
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
