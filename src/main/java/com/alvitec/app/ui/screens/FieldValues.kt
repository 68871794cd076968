/*
 * An empty text field value for Java callers, which can't reach TextFieldValue's constructors
 * (they take the selection as an inline TextRange, so Kotlin hides them from Java).
 */
@file:JvmName("FieldValues")

package com.alvitec.app.ui.screens

import androidx.compose.ui.text.input.TextFieldValue

/** A field value with no text and the cursor at its start. */
fun emptyFieldValue(): TextFieldValue = TextFieldValue()
