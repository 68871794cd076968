/*
 * Turns a URL into a page key so variants of one address compare equal, splitting it into host,
 * path and query by string slicing and using the tracking and language patterns below.
 */
package com.alvitec.core.pages

/**
 * The page key: host + path + query, scheme ignored. Query keys that only carry
 * tracking noise are dropped; everything else is kept in its original order.
 */
fun pageKey(rawUrl: String): String {
    val noFragment = rawUrl.substringBefore('#')
    val noScheme = noFragment.substringAfter("://", noFragment)
    val host = noScheme.substringBefore('/').substringBefore('?').lowercase().removePrefix("www.")
    val rest = noScheme.drop(noScheme.substringBefore('/').substringBefore('?').length)
    val path = rest.substringBefore('?').replace(language, "").trimEnd('/')
    val query = rest.substringAfter('?', "")
        .split('&')
        .filter { it.isNotEmpty() && !it.substringBefore('=').matches(tracking) }
        .joinToString("&")
    return host + path + if (query.isEmpty()) "" else "?$query"
}

val tracking = Regex("utm_.*|fbclid|gclid|gclsrc|dclid|msclkid|mc_cid|mc_eid|igshid|yclid|_ga|_gl")

/** ONLY at the start of the path ("/es/noticias"), never deeper. */
val language = Regex(
    "^/(?:en|es|ca|eu|gl|fr|de|it|pt|nl|ru|uk|pl|sv|da|no|nb|fi|cs|sk|ro|hu|el|tr|ar|he|ja|ko|zh|hi)(?:[-_][a-zA-Z]{2,4})?(?=/|$)",
)
