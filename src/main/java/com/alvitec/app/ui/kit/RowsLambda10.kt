/*
 * Positions two measured children, and all four fields must be set before invoke.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.layout.Placeable

/**
 * Places the leading child at the start and the trailing child at the end of the row,
 * both centred vertically.
 */
class RowsLambda10 : (Any?) -> Any? {
    lateinit var leading: Placeable
    var rowHeight: Int = 0
    lateinit var trailing: Placeable
    var rowWidth: Int = 0

    override fun invoke(p1: Any?): Any? {
        val scope = p1 as Placeable.PlacementScope
        with(scope) {
            // The vertical offset uses integer halving: rowHeight 48 and height 21 give y 13.
            leading.place(0, (rowHeight - leading.height) / 2)
            trailing.place(rowWidth - trailing.width, (rowHeight - trailing.height) / 2)
        }
        return Unit
    }
}
