/*
 * Holds one site's name, optional icon and click action for a tile.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.graphics.ImageBitmap

data class SiteTileUi(
    val site: String,
    val icon: ImageBitmap?,
    val onClick: () -> Unit,
)
