/*
 * Holds every argument of one LivePasswords call so Compose can run that call again on its own.
 * invoke passes the stored values through unchanged, along with the composer it receives and
 * freshly computed change flags.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.StatusUi.Working

class LivePasswordsLambda20(
    val wiring: Wiring,
    val name: String,
    val onSelect: Function1<Any?, Unit>,
    val content: ComposableLambdaImpl,
    val onBack: Function0<Unit>,
    val onSave: Function0<Unit>,
    val onDelete: Function0<Unit>,
    val canEdit: Boolean,
    val onShare: Function0<Unit>,
    val working: Working,
    changed: Int
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(gapComposer: GapComposer, i: Int) {
        // The flags are computed from a fixed constant, so each rerun gives LivePasswords the same
        // change bits whatever i is.
        val updateChangedFlags: Int = Updater.updateChangedFlags(1797129)
        LivePasswords(
            wiring,
            name,
            onSelect,
            content,
            onBack,
            onSave,
            onDelete,
            canEdit,
            onShare,
            working,
            gapComposer,
            updateChangedFlags
        )
    }

}
