/*
 * What leads a search hit: a named icon, a site's picture, or the app's mark. The index stores it
 * as "icon:", "site:" or "mark:" followed by its value.
 */
package com.alvitec.core.request

/** The picture in front of a hit. */
sealed interface Lead {
    /** A named icon, such as "settings". */
    data class Icon(val name: String) : Lead

    /** The picture of [site], such as "example.com". */
    data class Site(val site: String) : Lead

    /** The app's own mark. */
    data class Mark(val icon: String) : Lead
}
