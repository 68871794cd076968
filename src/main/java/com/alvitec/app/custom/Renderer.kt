/*
 * Serves every URL on the internal host through one WebViewAssetLoader: fixed fonts, CSS and
 * scripts under /t/, and generated pages and their pictures under /p/. A page request looks up the
 * page record and its stored text in the Writer's store and turns the markdown pictures and links
 * into HTML. It then wraps the result in a document styled by the current theme. RendererClient
 * sends each request to loader, and theme is read once per page request, so a change shows on the
 * next load.
 */
package com.alvitec.app.custom

import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import com.alvitec.app.AlviTecApp
import com.alvitec.browser.R
import com.alvitec.core.custom.Document
import com.alvitec.core.custom.PageSource
import com.alvitec.core.custom.Pictures
import com.alvitec.core.custom.Writer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Everything a generated page needs to render: the assets under `/t/`, the pages under `/p/`, and the picture
 *  route under `/p/<id>/i/`. */
internal class Renderer(private val context: AlviTecApp, private val writer: PageSource) {
    /** The page theme: its CSS custom properties, and whether it is dark. */
    @Volatile var theme: Pair<String, Boolean> = "" to false

    /** Every URL on the internal host, decided in one place. */
    internal val loader = WebViewAssetLoader.Builder()
        .setDomain("custom.alvitec.internal")
        .addPathHandler("/t/") { path -> when (path) {
            "sans.ttf" -> font(R.font.google_sans_flex)
            "symbols.ttf" -> font(R.font.material_symbols)
            "code.ttf" -> font(R.font.google_sans_code)
            "tokens.css" -> WebResourceResponse("text/css", "utf-8", context.assets.open("custom/tokens.css"))
            "page.css" -> WebResourceResponse("text/css", "utf-8", context.assets.open("custom/page.css"))
            "page.js" -> WebResourceResponse("text/javascript", "utf-8", context.assets.open("custom/page.js"))
            "chart.js" -> WebResourceResponse("text/javascript", "utf-8", context.assets.open("custom/chart.js"))
            else -> null
        } }
        .addPathHandler("/p/") { path ->
            val slug = path.substringBefore('/')
            // The route needs the Writer's store and failure state, not just the PageSource
            // interface.
            val source = writer as Writer
            // An unknown slug yields null, which the loader treats as unhandled; RendererClient
            // then answers 403.
            val page = source.store.get(slug) ?: return@addPathHandler null
            // A picture blocks the request until it is stored or fetched, for at most 25 seconds.
            if (path.contains("/i/")) {
                // For "abc/i/cover" the slug is "abc" and the key is "cover"; the fallback never
                // applies because contains() was checked.
                val key = path.substringAfter("/i/", path)
                return@addPathHandler runBlocking(Dispatchers.IO) {
                    withTimeoutOrNull(25_000) {
                        val pages = writer.store
                        // A stored picture wins; otherwise the page's pictures map gives the id to
                        // fetch, along with the first read entry's URL if there is one.
                        pages.filesOf(slug).picture(slug, key)
                            ?: pages.get(slug)?.let { current ->
                                current.pictures[key]?.let { id ->
                                    writer.picture(slug, key, id, current.read.firstOrNull()?.url)
                                }
                            }
                    }
                }?.let { WebResourceResponse(it.type, null, it.bytes.inputStream()) }
            }
            // Read once into locals so the CSS and the dark flag always come from the same theme.
            val (css, dark) = theme
            val text = source.store.filesOf(slug).read(slug)
            val failure = source.failure(slug)
            // Text is shown only once the page has a write time; otherwise a failure message, and
            // failing that, a five-dot writing placeholder.
            val main = if (text != null && page.writtenAt > 0)
                // Pictures become escaped alt-text blockquotes before links are rewritten, so the
                // link pattern only sees what the picture pass left; links become in-page anchors
                // whose data-open joins groups 2 and 3.
                Document.markdownLink.replace(
                    Pictures.img.replace(text) { m ->
                        "<blockquote>${Document.escape(Pictures.alt(m.value, page.pictures))}</blockquote>"
                    }
                ) { m -> "<a href=\"#\" data-open=\"${m.groupValues[2]}${m.groupValues[3]}\">${m.groupValues[1]}</a>" }
                    .replace(Document.unsafe, "&lt;")
            else failure?.let { "<p class=\"failed\">${Document.escape(it)}</p>" }
                ?: ("<div class=\"writing\" aria-label=\"Being written\">" +
                    "<span></span><span></span><span></span><span></span><span></span></div>")
            // The CSS has "<" stripped so it cannot close the style element, and the title is
            // escaped.
            val html =
                "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    "<meta name=\"color-scheme\" content=\"${if (dark) "dark" else "light"}\">" +
                    "<title>${Document.escape(page.title)}</title>" +
                    "<style>:root{${css.replace("<", "")}}</style>" +
                    "<link rel=\"stylesheet\" href=\"/t/page.css\"><script src=\"/t/page.js\" defer></script></head>" +
                    "<body><main>" + main + "</main></body></html>"
            WebResourceResponse("text/html", "utf-8", html.byteInputStream())
        }
        .build()

    /**
     * A WebView that shows [page], an address on the internal host, in the theme [css] ([dark]
     * when the surface is dark) at [textZoom] percent. Only this host is served; outside links the
     * reader taps go to [onLink]. [onReady] hears the view once it is made.
     */
    fun createView(
        context: android.content.Context, css: String, dark: Boolean, onReady: (android.view.View) -> Unit,
        onLink: ((String) -> Unit)?, page: String, textZoom: Int,
    ): android.webkit.WebView {
        theme = css to dark
        val view = android.webkit.WebView(context)
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.settings.textZoom = textZoom
        view.webViewClient = RendererClient(this, { url -> android.util.Log.w("Renderer", "refused $url") }) { url -> onLink?.invoke(url) }
        view.loadUrl(page)
        onReady(view)
        return view
    }

    /**
     * No encoding is given because the font is binary.
     */
    private fun font(resId: Int) = WebResourceResponse("font/ttf", null, context.resources.openRawResource(resId))
}
