/*
 * Builds three Compose screens that read app state from Wiring. LiveWrittenPage finds one written
 * page by id in the Writer's page list and turns it into the row and state that PageScreen draws,
 * with LiveWritten as the content. LongPressMenu shows the shared press prompt only for its own
 * tab, builds menu groups from what was pressed, and passes the chosen item id to onPressItem.
 * OldWebViewScreen shows a notice on a full-size surface.
 */
package com.alvitec.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.SmallIcon
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.app.ui.screens.PageRowUi
import com.alvitec.app.ui.screens.PageScreen
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.PressMenu
import com.alvitec.app.ui.screens.PressUi
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.Writer

@Composable
fun LiveWrittenPage(
    wiring: Wiring,
    id: String,
    onClose: () -> Unit,
) {
    val written = wiring.parts.written
    // The page list is collected as state, so the screen recomposes whenever the Writer publishes
    // a new list.
    val pages by (written as Writer).pages.collectAsStateWithLifecycle()
    val shell = LocalShellSheet.current
    // This is null when no page has this id, for example after it is deleted; the row then falls
    // back to an empty title and no source.
    val page = pages.firstOrNull { it.id == id }
    val writtenHidden = wiring.shell.writtenHidden[id] == true

    // Text shown in place of the page's source until the page changes.
    val foilResult = rememberSaveable(id) { mutableStateOf<String?>(null) }
    // Any new changed value clears the override. Because rememberSaveable keys on id, the override
    // survives configuration changes but not a switch to another page.
    LaunchedEffect(page?.changed) {
        if (page != null) foilResult.value = null
    }

    // Close once a page that was open is gone.
    val sheetSwitch = remember(id) { mutableStateOf(false) }
    // The switch is set only once the page has been seen open. Without it, a page that is missing
    // from the start, such as before the list loads, would close the screen at once.
    LaunchedEffect(page?.open, page == null) {
        if (page == null) {
            if (sheetSwitch.value) onClose()
        } else if (page.open == true) {
            sheetSwitch.value = true
        }
    }

    val doing = page?.doing
    // The source line has a fixed priority: doing, then the override, then page.from. For example,
    // while doing is non-null it is shown, the row is marked busy, a Stop label appears, and the
    // site icons are dropped.
    val row = PageRowUi(
        if (page != null) page.title else "",
        null,
        doing ?: foilResult.value ?: page?.from,
        if (doing == null && foilResult.value == null) {
            page?.fromSites.orEmpty().map { site -> SmallIcon.Site(site, rememberSiteIcon(site, false)) }
        } else emptyList(),
        doing != null,
        doing != null,
        if (doing != null) "Stop" else null,
        null,
        false,
    )
    // Each callback is remembered against the objects it captures, so PagePictures gets the same
    // lambda instances until one of those keys changes.
    val actions = remember(wiring) { { wiring.back() } }
    val surface = remember(shell) { { shell.openSheet() } }
    val newSurface = remember(shell) { { shell.newSite() } }
    val copy = remember(wiring, id) { { wiring.copyPageUrl(id) } }
    val unhide = remember(wiring, id) { { wiring.shell.unhideWritten(id) } }
    val deletePage = remember(written, id) { { written.delete(id) } }
    val settings = wiring.settings
    val setBandLeft = remember(settings) { settings::setBandTabLeft }
    val pageActions = PagePictures(actions, surface, newSurface, copy, unhide, deletePage, setBandLeft)
    val bandLeft by wiring.settings.bandTabLeft.collectAsStateWithLifecycle()
    // Only writtenHidden and bandLeft vary here; the other slots stay fixed for written pages.
    val state = PageState(
        row,
        null,
        null,
        null,
        null,
        null,
        null,
        writtenHidden,
        false,
        bandLeft,
        false,
        null,
    )
    PageScreen(state, pageActions) {
        LiveWritten(wiring, id)
    }
}

/** Menu for a long press on a link, image or video in [tab]. */
@Composable
fun LongPressMenu(wiring: Wiring, tab: Tab, url: String) {
    val prompt by wiring.prompts.pressed.collectAsStateWithLifecycle()
    // The prompt is shared by all tabs, so a press that belongs to another tab draws nothing here.
    val press = if (prompt?.tab == tab.id) prompt else null
    if (press == null) return

    val link = press.link
    val image = press.image
    val saveImage = press.saveImage
    val saveVideo = press.saveVideo
    val video = press.video
    val context = LocalContext.current
    // A streamed video on a known video site can be saved even without a file.
    val mediaSite = if (saveVideo == null && press.streamed) wiring.videos.site(url) else null
    // The video group appears when there is a file to save or when a streamed video matched a
    // known site.
    val videoRows = if (saveVideo != null || mediaSite != null) {
        listOf(
            MenuItem("video", "download", "Download video"),
        )
    } else null
    val imageRows = if (saveImage != null) {
        // When image is null, listOfNotNull drops the open, share and copy entries, which leaves
        // only Download.
        listOfNotNull(
            MenuItem("image", "download", "Download image"),
            MenuItem("image-open", "open_in_new", "Open image in new tab").takeIf { image != null },
            MenuItem("image-share", "share", "Share image link").takeIf { image != null },
            MenuItem("image-copy", "link", "Copy image link").takeIf { image != null },
        )
    } else null
    val linkRows = if (link != null) {
        listOf(
            MenuItem("link-open", "open_in_new", "Open in new tab"),
            MenuItem("link-copy", "content_copy", "Copy link"),
            MenuItem("link-share", "share", "Share link")
        )
    } else null
    // Groups in order: video, image, link; each group after the first opens with a divider.
    val groups = listOf(videoRows, imageRows, linkRows).filterNotNull()
    // Example: with no video, two image rows and three link rows, the first link row is the only
    // one marked divided.
    val items = groups.flatMapIndexed { index, group ->
        group.mapIndexed { i, item ->
            if (index > 0 && i == 0) item.copy(divided = true) else item
        }
    }

    // Keying the effect on press makes unpress run once for each empty press.
    if (items.isEmpty()) {
        // Nothing to show: dismiss the press.
        LaunchedEffect(press) { wiring.prompts.unpress() }
        return
    }

    val domain = Uri.parse(url).host?.removePrefix("www.") ?: shownAddress(url)
    // The label prefers link, then image, then video. Otherwise it names the site, and a saveImage
    // value marks the press as an image.
    val label = when {
        link != null -> shownAddress(link)
        image != null -> shownAddress(image)
        video != null -> shownAddress(video)
        else -> if (saveImage != null) "Image on $domain" else "Video on $domain"
    }

    val menuState = PressUi(press.x, press.y, label, items)
    val prompts = wiring.prompts
    val dismiss = remember(prompts) { prompts::unpress }
    // Keying on press rebuilds the handler for each new press, so a chosen item always acts on the
    // current press.
    val action = remember(wiring, press, tab) {
        { itemId: String -> onPressItem(wiring, press, tab, itemId, context) }
    }

    PressMenu(menuState, dismiss, action)
}

@Composable
fun OldWebViewScreen(onContinue: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        OldWebViewNotice(onContinue)
    }
}
