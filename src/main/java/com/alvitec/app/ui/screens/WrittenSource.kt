/*
 * Holds a titled source URL and a host label recomputed on each read.
 */
package com.alvitec.app.ui.screens

/** A source named by a page, with its URL. [site] is derived from [url]: scheme, path,
 *  port and a leading "www." are removed. */
data class WrittenSource(val title: String, val url: String) {
    val site: String get() = url.substringAfter("://").substringBefore('/').substringBefore(':').removePrefix("www.")
}
