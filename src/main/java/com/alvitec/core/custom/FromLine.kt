/*
 * The line under a written page's title that says where its words came from: the web, or the
 * sites of the tabs it was read from.
 */
package com.alvitec.core.custom

import com.alvitec.core.shell.WrittenFrom
import java.net.URI

/** "From the web", "From example.com", or "From example.com and 2 more sites". */
fun CustomPage.fromLine(): String {
    if (origin == WrittenFrom.Web) return "From the web"
    // A url without a host, such as a local file, is left out.
    val sites = read.mapNotNull { runCatching { URI(it.url).host?.removePrefix("www.") }.getOrNull() }.distinct()
    return when (sites.size) {
        0 -> "From your tabs"
        1 -> "From ${sites[0]}"
        2 -> "From ${sites[0]} and 1 more site"
        else -> "From ${sites[0]} and ${sites.size - 1} more sites"
    }
}
