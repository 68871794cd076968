package com.alvitec.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/** A site as the UI shows it: the site, its address, and optional service, app, meta and icon. */
data class SiteUi(
    val site: String,
    val address: String,
    val service: String? = null,
    val app: String? = null,
    val meta: String? = null,
    /** The app's icon, or null. */
    val icon: ImageBitmap? = null,
)
