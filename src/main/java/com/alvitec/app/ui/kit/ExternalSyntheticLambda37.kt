/*
 * Routes a single argument to onSelect according to classId. Both onSelect and state are lateinit
 * and must be assigned before the first invoke. The menu cases close a menu by setting state to
 * false and then hand onSelect either the item or its id. Case 5 submits the text field's current
 * text. The default case stores each new TextFieldValue.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.text.KeyboardActionRunner
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class ExternalSyntheticLambda37(
    private val classId: Int
) : (Any) -> Unit {

    internal lateinit var onSelect: (Any) -> Unit
    internal lateinit var state: MutableState<Any?>

    // classId picks the behaviour: menu selections (0-4), keyboard action (5), text change (other)
    override fun invoke(argument: Any) {
        // An argument of the wrong type for the chosen case fails its cast with ClassCastException
        // before any state changes.
        when (classId) {
            0 -> {
                val menuItem = argument as MenuItem
                // State is cleared first, so onSelect already sees the menu as closed.
                state.value = false
                onSelect(menuItem)
            }
            1 -> {
                val menuItem2 = argument as MenuItem
                state.value = false
                // Cases 1 and 4 pass the item's id rather than the whole item.
                onSelect(menuItem2.id)
            }
            2 -> {
                val menuItem3 = argument as MenuItem
                state.value = false
                onSelect(menuItem3)
            }
            3 -> {
                val menuItem4 = argument as MenuItem
                state.value = false
                onSelect(menuItem4)
            }
            4 -> {
                val menuItem5 = argument as MenuItem
                state.value = false
                onSelect(menuItem5.id)
            }
            5 -> {
                // The action argument is only type-checked, and the submitted text comes from
                // state.
                argument as KeyboardActionRunner
                val value = state.value as TextFieldValue
                onSelect(value.annotatedString.text)
            }
            else -> {
                val textFieldValue = argument as TextFieldValue
                val text = textFieldValue.annotatedString.text
                val value3 = state.value as TextFieldValue
                val equals = text == value3.annotatedString.text
                // The new value is stored even when it is unchanged or blank. For example, typing
                // a space into an empty field updates state but calls nothing.
                state.value = textFieldValue
                // Only report changed, non-blank text
                if (!equals && text.isNotBlank()) {
                    onSelect(text)
                }
            }
        }
    }
}
