/*
 * Immutable snapshot of the passwords list screen: sections, the optional two-step codes block,
 * trash with its fold flag, tag filter, lock, organize row and post-import rows.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.StatusUi.Working

public data class PasswordsState(
    val sections: List<VaultSection> = emptyList(),
    val codes: CodesUi? = null,
    val trash: List<RowUi> = emptyList(),
    val trashFolded: Boolean = true,
    val tags: List<String> = emptyList(),
    val tag: String? = null,
    val locked: Boolean = false,
    val line: LineState?,
    val organize: RowUi? = null,
    val organizeAction: String = "Review",
    val afterImport: List<AfterImportRow> = emptyList(),
    val importing: Working?,
)
