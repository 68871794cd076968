package com.alvitec.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/** A shot shown in the UI: its title, an optional thumbnail, and whether it is attached. */
data class ShotUi(
    val title: String,
    val thumbnail: ImageBitmap?,
    val attached: Boolean,
)
