/*
 * Holds four mutable display strings for one purpose row, compared by value.
 */
package com.alvitec.app.ui.screens

data class PurposeRowState(
    var icon: String,
    var title: String,
    var meta: String,
    var cost: String,
)
