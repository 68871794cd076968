/*
 * Mutable holder for the downloads rows and an optional LineState.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi

data class DownloadsState(
    var files: ArrayList<RowUi>,
    var line: LineState? = null,
)
