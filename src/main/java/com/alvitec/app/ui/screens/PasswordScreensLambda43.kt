/*
 * Draws one slot of a password item from f0: classId 0 draws the leading icon and any other id
 * draws the item's line slot.
 */
@file:OptIn(InternalComposeApi::class)

package com.alvitec.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.LineSlot
import com.alvitec.app.ui.kit.SiteIcon

class PasswordScreensLambda43(
    private val classId: Int,
) : Function2<Composer, Int, Unit> {

    lateinit var f0: PasswordItemState

    override fun invoke(composer: Composer, flags: Int) {
        val state = f0
        when (classId) {
            0 -> {
                // Runs unless the low two flag bits equal 2 exactly; in that case skipToGroupEnd
                // keeps the previous content.
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val icon = state.icon
                    if (icon != null) {
                        // Each branch opens a replace group with its own key, so switching between
                        // icon and site fallback replaces the content rather than reusing slots.
                        composer.startReplaceGroup(-129628855)
                        LeadIcon(icon, 0L, 0.0f, composer, 0, 6)
                    } else {
                        composer.startReplaceGroup(-129628004)
                        // Used only when icon is null; the fallback is built from site and web.
                        SiteIcon(state.site, 0.0f, state.web, composer, 0, 2)
                    }
                    // Closes whichever replace group either branch opened, so it must follow both.
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    LineSlot(state.line, null, null, null, composer, 0, 14)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
