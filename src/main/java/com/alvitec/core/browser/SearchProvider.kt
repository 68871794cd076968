/*
 * The search engines the settings offer, each with the title shown, the key stored and the
 * address a query is put into. For example DuckDuckGo's url("red fox") is
 * "https://duckduckgo.com/?q=red+fox".
 */
package com.alvitec.core.browser

import java.net.URLEncoder

/** A web search engine the person can choose. */
enum class SearchProvider(val key: String, val title: String, val template: String) {
    Google("google", "Google", "https://www.google.com/search?q=%s"),
    Bing("bing", "Bing", "https://www.bing.com/search?q=%s"),
    DuckDuckGo("duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q=%s"),
    Brave("brave", "Brave Search", "https://search.brave.com/search?q=%s"),
    Ecosia("ecosia", "Ecosia", "https://www.ecosia.org/search?q=%s");

    /** The search address for [query]. */
    fun url(query: String): String = template.replace("%s", URLEncoder.encode(query.trim(), "UTF-8"))
}
