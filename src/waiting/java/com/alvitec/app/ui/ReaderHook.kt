/*
 * Provides two callbacks around a ScreenReader, and reader must be assigned before either one
 * runs. Id 0 is a disposable effect that hides the reader and logs an overlay event when the QA
 * timeline is on; disposal shows the reader again. Other ids register a compose view as a weak
 * root and attach the reader's draw listener.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.platform.AndroidComposeView

import com.alvitec.app.qa.ScreenReader
import com.alvitec.core.system.Qa

import java.lang.ref.WeakReference

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// classId 0 hides the screen reader while the sign-in picker shows; any other id registers a compose root with it
class ReaderHook(private val classId: Int) : Function1<Any?, Any?> {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var reader: ScreenReader

    override fun invoke(a: Any?): Any? = when (classId) {
        0 -> {
            val scope = a as DisposableEffectScope
            reader.hide(true)
            val timeline = Qa.timeline
            if (timeline.on) {
                timeline.record("overlay", buildJsonObject {
                    put("name", "sign-in picker")
                    put("shown", true)
                }, false)
            }
            scope.onDispose {
                reader.hide(false)
            }
        }
        else -> {
            val view = a as AndroidComposeView
            // Cleared references are pruned before the add, so roots does not keep growing with
            // collected views. The new view is held only weakly.
            reader.roots.run { removeAll { it.get() == null }; add(WeakReference(view)) }
            view.view.viewTreeObserver.addOnDrawListener(reader.drawn)
        }
    }
}
