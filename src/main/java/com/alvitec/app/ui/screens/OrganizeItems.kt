/*
 * Pieces of the organize review's rows that the list's slots (OrganizeScreensSyntheticLambda30)
 * draw: an item as it will be after the Groups round, with a check line for each of its changes,
 * and an app's cached icon, which an edit row shows at its end.
 */
package com.alvitec.app.ui.screens

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.alvitec.app.ui.kit.Kit.ChangeLine
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.core.vault.AfterItem
import com.alvitec.core.vault.Line

/** One item as it will be after the round, with a check line for each of its changes. */
@Composable
internal fun AfterRow(after: AfterItem, onToggle: (String, Boolean) -> Unit, onOpen: (String) -> Unit) = Column {
    val ref = after.item
    PrRow(ref.title, meta = ref.username.ifEmpty { null }, lead = { SiteOrKey(ref) }, onClick = { onOpen(ref.id) })
    for (line in after.lines.filterIsInstance<Line>()) ChangeLine(line.text, line.on) { onToggle(line.key, it) }
}

/**
 * Draws a cached app [icon] at 24 dp, whether it is held as an image bitmap, a bitmap or a
 * drawable; null for anything else.
 */
internal fun appIconContent(icon: Any): (@Composable () -> Unit)? {
    val bitmap = when (icon) {
        is ImageBitmap -> icon
        is Bitmap -> icon.asImageBitmap()
        is Drawable -> icon.toBitmap().asImageBitmap()
        else -> return null
    }
    return { Image(bitmap, null, Modifier.size(24.dp)) }
}
