/*
 * Holds one app row with value equality over package, label, choice and icon.
 */
package com.alvitec.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import com.alvitec.core.browser.AppChoice

/** State of one app row: package, label, chosen handling and icon. */
data class AppRowState(val pkg: String, val name: String, val choice: AppChoice, val icon: ImageBitmap? = null)
