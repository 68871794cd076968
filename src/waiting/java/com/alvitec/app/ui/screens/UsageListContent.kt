package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alvitec.app.ui.RootLambda19

/** The usage screen's body: one full-size list whose rows are built from [state]. */
@Suppress("UNCHECKED_CAST")
internal fun usageListContent(state: UsageState): @Composable () -> Unit = {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        content = remember(state) { RootLambda19(25, state) } as LazyListScope.() -> Unit,
    )
}
