/*
 * The page's load error, drawn over the page: why it failed, with Try again and, when the address
 * can be searched for instead, a word that searches for it.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A failed load, e.g. "Can't find example.invalid" with "Search for example": [onRetry] loads the
 * page again and [onSearch] runs the offered search.
 */
@Composable
fun LoadError(ui: LoadErrorUi, onRetry: () -> Unit, onSearch: () -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface), verticalArrangement = Arrangement.Center) {
        BodyBlock(ui.text)
        SheetButton("Try again", true, onRetry)
        ui.search?.let { SheetButton(it, false, onSearch) }
    }
}
