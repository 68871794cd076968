/*
 * Builds the picture model for one tab's page from a remembered site icon, the tab's thumbnail in
 * the shared map, and two click handlers. The toggle types into the sheet when it is closed and
 * closes it otherwise, and the close handler closes the tab through the browser.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.PagePictureUi
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.sheet.Sheet

/** One page's picture, live. */
@Composable
private fun LiveSheetContent(
    placeholder: String,
    homeUrl: String,
    tab: Tab,
    sheet: Sheet,
    state: TabState,
    wiring: Wiring,
    thumbnails: State<Map<String, ImageBitmap>>,
): PagePictureUi {
    val icon = rememberSiteIcon(homeUrl, !tab.private)
    // Thumbnails are keyed by tab id, so tab 7 reads key tab-7, and a missing entry gives null.
    val thumbnail = thumbnails.value["tab-${tab.id}"]
    val ui =
        PagePictureUi(
            placeholder = placeholder,
            homeUrl = homeUrl,
            icon = icon,
            thumbnail = thumbnail,
            onToggle =
                remember(sheet, tab, placeholder, homeUrl, state) {
                    {
                        if (sheet.current.value.closed) {
                            // The typed text is empty while the page loads or when homeUrl has no
                            // domain, and is the placeholder otherwise; loading is read at click
                            // time.
                            sheet.type(if (state.loading) "" else if (Hosts.domain(homeUrl) == null) "" else placeholder)
                        } else {
                            sheet.close()
                        }
                    }
                },
            onCloseTab = remember(wiring, tab) { { wiring.browser.close(tab) } },
            media = state.media,
        )
    return ui
}
