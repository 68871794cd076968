/*
 * The empty text field value that compiled Java callers store: Java can't build a TextFieldValue
 * itself, since its constructors take the selection as an inline TextRange.
 */
@file:JvmName("TextFields")

package com.alvitec.app.ui

import androidx.compose.ui.text.input.TextFieldValue

/** A field value with no text and the cursor at its start. */
fun emptyFieldValue(): TextFieldValue = TextFieldValue("")
