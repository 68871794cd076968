/*
 * Holds up to four captured arguments plus change and default bit masks, and on invoke forwards
 * them to SectionHeader, Popup, AppFrame or Row along with the composer received as the first
 * argument. Callers fill the public fields after construction and before invoking, and the second
 * invoke argument is ignored.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import com.alvitec.app.ui.screens.Row

// Re-invokes one of four composables, chosen by [kind], with the captured arguments.
class RowsKtExternalSyntheticLambda6(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Fields first to fourth hold arguments by position, and their meaning depends on kind, so
     * each branch casts them to the types its target expects; a value of the wrong type throws
     * ClassCastException at the cast.
     */
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null
    @JvmField var fourth: Function<*>? = null
    /**
     * Every branch ORs changed with 1 and passes it through Updater.updateChangedFlags, while
     * defaults is passed on unchanged.
     */
    @JvmField var changed: Int = 0
    @JvmField var defaults: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        when (kind) {
            0 -> {
                val title = first as String?
                val subtitle = second as String?
                val toggled = third as Boolean?
                val action = fourth as Function0<Unit>?
                val updatedFlags = Updater.updateChangedFlags(changed or 1)
                SectionHeader(title, subtitle, toggled, action, p1 as GapComposer, updatedFlags, defaults)
                return unit
            }
            1 -> {
                // The stored order differs from the call order: fourth holds onDismiss, which
                // Popup takes second, and second holds properties, which Popup takes third.
                val positionProvider = first as PopupPositionProvider?
                val properties = second as PopupProperties?
                val popupContent = third as ComposableLambdaImpl?
                val onDismiss = fourth as Function0<Unit>?
                val updatedFlags = Updater.updateChangedFlags(changed or 1)
                Popup(positionProvider, onDismiss, properties, popupContent, p1 as GapComposer, updatedFlags, defaults)
                return unit
            }
            2 -> {
                val top = first as Function2<Any?, Any?, Any?>?
                val modifier = second as Modifier?
                val bottom = third as Function2<Any?, Any?, Any?>?
                val body = fourth as ComposableLambdaImpl?
                val updatedFlags = Updater.updateChangedFlags(changed or 1)
                AppFrame(top, modifier, bottom, body, p1 as GapComposer, updatedFlags, defaults)
                return unit
            }
            else -> {
                // Any kind other than 0, 1 or 2 lands here, so kind 3 and a negative kind both
                // render Row.
                val title = first as String?
                val subtitle = second as String?
                val value = third as String?
                val action = fourth as Function0<Unit>?
                Row(title, subtitle, value, action, p1 as GapComposer, Updater.updateChangedFlags(changed or 1), defaults)
                return unit
            }
        }
    }
}
