/*
 * A quick way into a site a login is filed under: "Open" and the login's name, to the site's
 * front page. VaultLambda0 builds them from a draft's sites (ids 15 to 17).
 */
package com.alvitec.core.vault

/** A titled link to a login's site, such as "Open Mail" to https://example.com/. */
class Shortcut {
    var title: String? = null
    var url: String? = null
}
