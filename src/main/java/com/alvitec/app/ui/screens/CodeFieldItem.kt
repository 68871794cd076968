/*
 * Renders CodeField with the ui and onDone set on this object, and both must be assigned before
 * the item is invoked.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CodeFieldItem(
    private val classId: Int,
) {
    lateinit var onDone: () -> Unit

    lateinit var ui: CodeUi

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CodeField(ui, onDone)
    }
}
