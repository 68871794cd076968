/*
 * Holds a theme choice, a brightness and two booleans with value equality, so two states with the
 * same four fields are equal and hash alike.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.Brightness
import com.alvitec.app.ui.ThemeChoice

/** What the theme screen shows: the colours, the brightness, whether it is dark now, and the start logo. */
data class ThemeState(val choice: ThemeChoice, val brightness: Brightness, val dark: Boolean, val intro: Boolean)
