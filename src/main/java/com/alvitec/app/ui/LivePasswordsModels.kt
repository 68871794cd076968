/*
 * The password screens' models that are plain field holders (AppChipUi, CodeUi, CodeRowUi,
 * CodesUi), built in one call with the same names the live screens pass: each function makes the
 * holder and fills its fields.
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.screens.AppChipUi
import com.alvitec.app.ui.screens.CodeRowUi
import com.alvitec.app.ui.screens.CodeUi
import com.alvitec.app.ui.screens.CodesUi

/** An app chip of the edit screen: the app's [pkg] and its shown [name]. */
internal fun AppChipUi(pkg: String, name: String) = AppChipUi().also {
    it.pkg = pkg
    it.name = name
}

/** An item's 2-step [code], with the [secondsLeft] of its [period]. */
internal fun CodeUi(code: String, secondsLeft: Int, period: Int) = CodeUi().also {
    it.code = code
    it.secondsLeft = secondsLeft
    it.period = period
}

/** One row of the codes panel. */
internal fun CodeRowUi(id: String, lead: LeadUi, title: String, meta: String?, code: String?, secondsLeft: Int, period: Int) =
    CodeRowUi().also {
        it.id = id
        it.lead = lead
        it.title = title
        it.meta = meta
        it.code = code
        it.secondsLeft = secondsLeft
        it.period = period
    }

/** The codes panel: its [rows], how many codes there are, how many more are folded away, and its fold. */
internal fun CodesUi(rows: List<CodeRowUi>, count: Int, more: Int, open: Boolean, folded: Boolean) = CodesUi().also {
    it.rows = ArrayList(rows)
    it.count = count
    it.more = more
    it.open = open
    it.folded = folded
}
