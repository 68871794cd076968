/*
 * The sign-in screen as Root calls it: with the step that signs in with an entered invite code.
 * The step's outcome becomes the form's error line, as submitInvite words it.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import com.alvitec.core.backend.SignIn

/** The sign-in form over [onContinue]; an Ok outcome leaves no error line. */
@Composable
fun SignInScreen(onContinue: suspend (String) -> SignIn) = SignInScreen(onSignIn = { code ->
    val error = mutableStateOf<String?>(null)
    submitInvite(onContinue, mutableStateOf(code), error, mutableStateOf(true))
    error.value
})
