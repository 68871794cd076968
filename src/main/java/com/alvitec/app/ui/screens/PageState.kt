/*
 * Immutable snapshot of one page's screen state, combining a PageRowUi with optional panels and
 * display flags. equals compares all twelve fields, and hashCode folds them in declaration order,
 * multiplying by 31 at each step.
 */
package com.alvitec.app.ui.screens

import androidx.compose.ui.graphics.Color

import com.alvitec.app.ui.kit.FillStripState
import com.alvitec.app.ui.kit.LineState

class PageState(
    @JvmField val row: PageRowUi,
    @JvmField val find: FindUi?,
    @JvmField val signIn: LineState?,
    @JvmField val line: LineState?,
    @JvmField val fill: FillStripState?,
    @JvmField val warning: WarningState?,
    @JvmField val error: LoadErrorUi?,
    @JvmField val hidden: Boolean,
    @JvmField val away: Boolean,
    @JvmField val markLeft: Boolean,
    @JvmField val under: Boolean,
    val pageColor: Color?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PageState) {
            return false
        }
        // Nested models compare through their own equals, so row equality rests on PageRowUi's
        // field-by-field check. A null panel equals only another null.
        return row == other.row && find == other.find && signIn == other.signIn && line == other.line &&
                fill == other.fill && warning == other.warning && error == other.error && hidden == other.hidden &&
                away == other.away && markLeft == other.markLeft && under == other.under &&
                pageColor == other.pageColor
    }

    override fun hashCode(): Int {
        val hashCode = row.hashCode() * 31
        val hashCode2 = (hashCode + (find?.hashCode() ?: 0)) * 31
        val hashCode3 = (hashCode2 + (signIn?.hashCode() ?: 0)) * 31
        val hashCode4 = (hashCode3 + (line?.hashCode() ?: 0)) * 31
        val hashCode5 = (hashCode4 + (fill?.hashCode() ?: 0)) * 31
        val hashCode6 = (hashCode5 + (warning?.hashCode() ?: 0)) * 31
        val m = (((((hashCode6 + (error?.hashCode() ?: 0)) * 31 + hidden.hashCode()) * 31 + away.hashCode()) * 31 + markLeft.hashCode()) * 31 + under.hashCode()) * 31
        // pageColor hashes its packed value, matching Color equality, which compares that value. A
        // null color adds zero, so no color and a color whose value hashes to zero collide.
        return m + (pageColor?.value?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "PageState(row=" + row + ", find=" + find + ", signIn=" + signIn + ", line=" + line + ", fill=" + fill + ", warning=" + warning + ", error=" + error + ", hidden=" + hidden + ", away=" + away + ", markLeft=" + markLeft + ", under=" + under + ", pageColor=" + pageColor + ")"
    }
}
