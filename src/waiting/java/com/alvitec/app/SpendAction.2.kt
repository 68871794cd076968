/*
 * The library bodies that R8 merged into SpendAction: focus requests and queued focus
 * invalidations (Compose), the content-capture cache of a view (Compose), and closing WorkManager's
 * database (Room). They reach the libraries' private members, so they compile only inside those
 * libraries; this file stays out of the build, as the compiled twins do.
 */
package com.alvitec.app

import android.view.View
import androidx.compose.foundation.FocusableNode
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.platform.WeakCache
import androidx.room.driver.SupportSQLiteConnectionPool
import androidx.work.impl.WorkDatabase
import kotlinx.coroutines.cancel

/** SpendAction's library twins. */
object SpendActionLibrary {
    /** Request focus for the focusable's target node. */
    fun requestFocus(receiver: FocusableNode): Boolean =
        receiver.focusTargetNode.requestFocus()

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
}
