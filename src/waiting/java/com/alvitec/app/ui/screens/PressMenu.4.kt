/*
 * Renders one page bar that writes its own root-relative bounds into the shared sheet from
 * LocalShellSheet whenever it is placed, and sends its touches to a remembered handler built from
 * the pictures, that sheet and a threshold in pixels.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.kit.BarWord
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.LineLead
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.rememberSiteIcon

// Lays out one page row: tracks where the sheet sits, handles pointer input on the row
// and shows the page bar.
@Composable
fun PageRow(ui: PageRowUi, pictures: PagePictures, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Converts 24 dp to pixels for the current screen, so at density 3 the handler gets 72 px.
    val touchSlop = with(density) { 24.dp.toPx() }
    val sheet = LocalShellSheet.current

    // The icon is looked up only when the row has a site; with no site, both it and the leading
    // slot stay null.
    val icon = ui.site?.let { rememberSiteIcon(it, false) }
    // Each placement of this row overwrites sheet.boundsInRoot.
    val onSheetPlaced = remember(sheet) {
        { coordinates: LayoutCoordinates -> sheet.boundsInRoot = coordinates.boundsInRoot() }
    }
    // Remembered so that pointerInput keeps the same handler until the sheet, the threshold
    // or the pictures change.
    val rowInput = remember(sheet, touchSlop, pictures) { pageRowPointerHandler(pictures, sheet, touchSlop) }
    // The arguments are positional, so their order must match PageBar's parameters; the optional
    // word becomes a button that calls pictures.window.
    Kit.PageBar(
        ui.title,
        Modifier
            .onGloballyPositioned(onSheetPlaced)
            .pointerInput(sheet, rowInput),
        ui.site?.let { LineLead.Site(it, icon) },
        ui.second,
        ui.secondIcons,
        ui.live,
        ui.word?.let { BarWord(label = it, onClick = pictures.window) },
        ui.turning,
        ui.progress,
        ui.private,
        pictures.scope,
        pictures.covered,
    )
}
