/*
 * Calls RowsKt.PrRow_DuP36gQ with every captured row argument and the given composer. The first
 * changed mask is ORed with 1 and then passed through Updater.updateChangedFlags. The second mask
 * goes through updateChangedFlags unchanged, and defaults is passed as it is.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class ExternalSyntheticLambda38(
    private val title: String,
    private val modifier: Modifier,
    private val subtitle: String?,
    private val leading: ((GapComposer, Int) -> Unit)?,
    private val trailing: ((Any?, GapComposer, Int) -> Unit)?,
    private val titleColor: Color,
    private val subtitleColor: Color,
    private val titleMaxLines: Int,
    private val subtitleMaxLines: Int,
    private val titleStyle: TextStyle?,
    private val onClick: (() -> Unit)?,
    private val selectedId: String?,
    private val menuItems: List<Any?>,
    private val onMenuSelect: ((Any?) -> Unit)?,
    private val onLongClick: (() -> Unit)?,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, flags: Int) {
        // The flags parameter is not used. Only the stored masks reach PrRow_DuP36gQ.
        RowsKt.PrRow_DuP36gQ(
            this.title,
            this.modifier,
            this.subtitle,
            this.leading,
            this.trailing,
            this.titleColor,
            this.subtitleColor,
            this.titleMaxLines,
            this.subtitleMaxLines,
            this.titleStyle,
            this.onClick,
            this.selectedId,
            this.menuItems,
            this.onMenuSelect,
            this.onLongClick,
            composer,
            Updater.updateChangedFlags(this.changed or 1),
            Updater.updateChangedFlags(this.changed1),
            this.defaults
        )
    }
}
