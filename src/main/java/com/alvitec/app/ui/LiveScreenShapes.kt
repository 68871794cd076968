/*
 * The downloads and feedback screens build their rows, notes and send bar under the names they
 * were written with; these adapters hand them on in the kit's and the screens' shapes: a row's
 * sub line is its meta and its time the end, a process note or working line becomes the kit's
 * line, and the send bar's subtitle is its status line, its icon the glyph and the reason it is
 * off the why; the ask sheet's lines are marked or dimmed and carry an optional chip.
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.screens.ProcessLine

/** A list row with a [sub] line and the time [when_] at its end. */
fun RowUi(id: String, lead: LeadUi, title: String, sub: String, when_: String) =
    com.alvitec.app.ui.kit.RowUi(id, lead, title, meta = sub, end = when_)

/** A screen's status line from a process line; [onBack] has no slot in the kit's line. */
fun LineState(line: ProcessLine, onBack: (() -> Unit)?) = when (line) {
    is ProcessLine.Note -> com.alvitec.app.ui.kit.LineState(line.text, null, line.action)
    is ProcessLine.Working -> com.alvitec.app.ui.kit.LineState(
        line.text, null, if (line.stoppable) "Stop" else null, LineKind.Running,
    )
}

/** The send bar: [subtitle] is its status line, [disabled] why it is off. */
fun ApplyUi(label: String, subtitle: String, icon: String?, disabled: String?, enabled: Boolean) =
    com.alvitec.app.ui.screens.ApplyUi(label, subtitle, icon, disabled, enabled)

/** A sheet line as the sheet builds it: marked or dimmed, with an optional chip and its tap. */
fun SheetLineUi(
    key: String, title: String, lead: com.alvitec.app.ui.kit.LineLead, second: String?,
    marked: Boolean, dimmed: Boolean, chip: String?, onChip: (() -> Unit)?, onClick: () -> Unit,
) = com.alvitec.app.ui.screens.SheetLineUi(key, title, lead, second, false, marked, dimmed, chip, onChip ?: {}, onClick)
