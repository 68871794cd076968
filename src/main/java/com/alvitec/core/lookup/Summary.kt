/*
 * The patterns that tell a link which carries a secret: a user and password before the host
 * (https://ana:pw@site), or a token, key, code or signature among its query parameters. Where a
 * link is summed up for the model or the timeline, such a link is shown as "[link]".
 */
package com.alvitec.core.lookup

/** Secrets in links. */
object Summary {
    /** A user name and password in front of the host. */
    val credential = Regex("""^[a-z][a-z0-9+.-]*://[^/?#@\s]+:[^/?#@\s]*@""", RegexOption.IGNORE_CASE)

    /** A query parameter that names a token, key, code, secret or signature. */
    val token = Regex("""[?&#](access_token|id_token|token|api_?key|key|code|secret|password|sig|signature|auth)=[^&#\s]+""", RegexOption.IGNORE_CASE)
}
