/*
 * Reads AlviTec's own Compose screens for the QA timeline: the Compose roots on screen, the
 * semantics node under a tap, a node's label, the labels of the fields shown, and on each screen
 * change a "tree" event with the labels visible. Secret screens hide themselves (hide and pause),
 * and while anything is hidden the reader names nothing.
 */
package com.alvitec.app.qa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alvitec.core.system.Qa
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What the QA timeline may know of the screen the user sees. */
class ScreenReader {
    /** Compose roots created in this process; weak, so closed windows drop out. */
    private val roots: MutableSet<ViewRootForTest> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** The QA name of the screen shown, such as "shell" or "settings". */
    var screen: String = ""

    /** The subject of that screen, such as a password's id, or null. */
    var shownSubject: String? = null

    /** The labels last recorded for this screen, so an unchanged tree isn't recorded again. */
    var lastTree: List<String>? = null

    /** How many secret parts are shown now; while above zero, nothing is named. */
    @Volatile
    var hidden = 0
        private set

    init {
        // Every Compose root announces itself here when its view is created.
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    /** A secret part comes ([on] true) or goes (false). */
    @Synchronized
    fun hide(on: Boolean) {
        hidden = if (on) hidden + 1 else (hidden - 1).coerceAtLeast(0)
    }

    /** A secure window stays hidden for as long as it is shown. */
    fun pause() = hide(true)

    fun resume() = hide(false)

    /** The Compose roots attached to a window and shown. */
    fun visible(): List<ViewRootForTest> =
        synchronized(roots) { roots.toList() }.filter { it.view.isAttachedToWindow && it.view.isShown }

    /** The labels of the text fields on screen (never their values), in screen order. */
    fun fields(): List<String> {
        if (hidden > 0) return emptyList()
        return nodes().filter { it.config.contains(SemanticsActions.SetText) }
            .mapNotNull { label(it.config) }
    }

    /** The label of a node: its description, else its text, cut to [max] characters. */
    fun describe(config: SemanticsConfiguration, withText: Boolean, max: Int): String? {
        val said = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val text = if (withText && !config.contains(SemanticsActions.SetText)) {
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        } else null
        return (said?.takeIf { it.isNotBlank() } ?: text?.takeIf { it.isNotBlank() })?.take(max)
    }

    /** Records the screen's visible labels once per change, unless something is hidden. */
    fun changed() {
        val timeline = Qa.timeline
        if (!timeline.on || hidden > 0) return
        val tree = nodes().mapNotNull { describe(it.config, true, 200) }
        if (tree == lastTree) return
        lastTree = tree
        timeline.record("tree", buildJsonObject {
            put("name", screen)
            put("labels", JsonArray(tree.map { JsonPrimitive(it) }))
        }, false)
    }

    /** Every semantics node of the visible roots, parents before children. */
    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach { walk(it) }
        }
        visible().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    /** A field's label: what it is described as, else the label text shown inside it. */
    private fun label(config: SemanticsConfiguration): String? =
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            ?: config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    companion object {
        /**
         * The deepest node under [at] that can be clicked, else the deepest node there, or null
         * when the point is outside [root].
         */
        fun hit(root: SemanticsNode, at: Offset): SemanticsNode? {
            if (!root.boundsInRoot.contains(at)) return null
            var deepest = root
            var clickable: SemanticsNode? = root.takeIf { it.config.contains(SemanticsActions.OnClick) }
            var node = root
            while (true) {
                // Later children are drawn on top, so they are tried first.
                node = node.children.lastOrNull { it.boundsInRoot.contains(at) } ?: break
                deepest = node
                if (node.config.contains(SemanticsActions.OnClick)) clickable = node
            }
            return clickable ?: deepest
        }
    }
}
