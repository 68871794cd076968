/*
 * What the screens of a written page reach through the wiring: the writer, the page store, the
 * renderer on the internal host, the text size (the "written_text_size" setting, 100 when unset),
 * the scroll offsets by page and the WebView on screen. open marks a page used; the "open with"
 * and save actions hand its HTML to another app or to Downloads.
 */
package com.alvitec.app.custom

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import com.alvitec.app.AlviTecApp
import com.alvitec.app.ui.screens.TEXT_SIZES
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.custom.CustomPages
import com.alvitec.core.custom.Writer
import com.alvitec.core.system.Settings
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The written pages' parts, as the wiring holds them. */
class WrittenWiring internal constructor(
    app: AlviTecApp,
    internal val writer: Writer,
    val store: CustomPages,
    val settings: Settings,
    private val clock: () -> Long,
) {
    internal val renderer = Renderer(app, writer)

    /** The text size in percent, one of [SIZES]. */
    val size = MutableStateFlow(settings.get("written_text_size")?.toIntOrNull() ?: 100)
    val textSizes: StateFlow<Int> = size.asStateFlow()

    /** The last scroll offset of each page, kept while the app runs. */
    val scrolls = HashMap<String, Int>()

    /** The page's WebView while one is on screen. */
    @Volatile var shown: WeakReference<View>? = null

    fun saveScroll(id: String, y: Int) {
        scrolls[id] = y
    }

    /** Marks page [id] open and used now. */
    fun open(id: String) {
        val page = store.get(id) ?: return
        store.put(page.copy(open = true, usedAt = clock()), null)
        writer.refresh()
    }

    /** Hands the page's HTML to an app the user picks. */
    fun open(context: Context, id: String, page: CustomPage) {
        val html = store.filesOf(id).read(id) ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/html")
            .putExtra(Intent.EXTRA_SUBJECT, page.title).putExtra(Intent.EXTRA_HTML_TEXT, html).putExtra(Intent.EXTRA_TEXT, page.overview)
        context.startActivity(Intent.createChooser(send, page.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Saves the page's HTML to Downloads, named by its title. */
    fun save(context: Context, page: CustomPage) {
        val html = store.filesOf(page.id).read(page.id) ?: return
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, page.title.ifBlank { "Page" } + ".html")
            put(MediaStore.Downloads.MIME_TYPE, "text/html")
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
        context.contentResolver.openOutputStream(uri)?.use { it.write(html.toByteArray()) }
    }

    /** Closes page [id]; it stays in the store. */
    fun close(id: String) = writer.close(id, false)

    companion object {
        /** The text sizes offered, in percent. */
        val SIZES: List<Int> = TEXT_SIZES
    }
}
