/*
 * Shows a full-screen notice that the system web view is too old to run the app, with a button
 * that runs the onAction callback. When classId is 0 the layout is built here: a header, an
 * explanation paragraph, and the button aligned to the right. Any other classId hands the same
 * callback to OldWebViewScreen instead. onAction is lateinit, so it must be assigned before the
 * first composition, or reading it throws.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.ScreenHeader

/* synthetic Compose lambda */ class SignInScreenLambda0(private val classId: Int) : @Composable () -> Unit {
    /**
     * Read on every composition and passed on as the click handler, so a newly assigned callback
     * only takes effect after the next recomposition.
     */
    lateinit var onAction: () -> Unit
    
    // classId selects which merged lambda body runs
    @Composable
    override fun invoke() {
        // Every id except 0 falls through to OldWebViewScreen, so an unexpected id still renders a
        // screen instead of failing.
        when (classId) {
            0 -> Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("Quillbox needs a newer Android System WebView", lead = oldWebViewHeaderIcon)
        Para(
            "Quillbox shows web pages with it. Update it from the Play Store, " +
                "then open Quillbox again.",
            modifier = Modifier.padding(top = 8.dp),
        )
        // The inner column fills the width and aligns its children to End, which puts the single
        // button at the right edge inside 16dp of padding.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            Button(onClick = onAction) { Text("Open Play Store") }
        }
    }
            else -> OldWebViewScreen(onAction)
        }
    }
}

/** Lead of the old-WebView notice's header: the system update icon. */
val oldWebViewHeaderIcon: @Composable () -> Unit = {
    LeadIcon("system_update")
}
