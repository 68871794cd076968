/*
 * Mutable record holding a saved flag, a nullable pass result and nullable reason.
 */
package com.alvitec.core.security

data class SiteFindings(
    var saved: Boolean,
    var passed: Boolean?,
    var reason: String?
)
