package com.alvitec.app.ui.kit

import androidx.compose.ui.graphics.ImageBitmap

/** A page picture card: title, site, optional icon and picture, a click action
 *  and an optional close action. */
data class PagePictureUi(
    val title: String,
    val site: String,
    val icon: ImageBitmap?,
    val picture: ImageBitmap?,
    val onClick: () -> Unit,
    val onClose: (() -> Unit)? = null,
    /** Whether the page has been written. */
    val written: Boolean = false,
    /** Whether this page is playing. */
    val playing: Boolean = false,
)
