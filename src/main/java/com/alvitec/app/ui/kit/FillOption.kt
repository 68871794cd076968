/*
 * Holds one fill choice as an id, icon name and label.
 */
package com.alvitec.app.ui.kit

data class FillOption(val id: String, val icon: String, val label: String)
