/*
 * Mutable holder for the downloads rows and an optional LineState.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi

internal data class DownloadsState(
    var files: List<RowUi>,
    var line: LineState? = null,
)
