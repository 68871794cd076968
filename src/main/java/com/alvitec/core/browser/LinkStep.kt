/*
 * Closed set of link-handling outcomes, so an exhaustive when must cover each one; the cases that
 * carry no data are singletons.
 */
package com.alvitec.core.browser

/** Outcome of deciding how to handle a link. */
sealed class LinkStep {
    data object Stay : LinkStep()
    data object Load : LinkStep()
    data object NoApp : LinkStep()
    data class Ask(val app: LinkApp) : LinkStep()
    /**
     * Unlike Ask, the app may be null here.
     */
    data class Open(val app: LinkApp?) : LinkStep()
    /** Load this URL in place of the current one. */
    data class LoadInstead(val url: String) : LinkStep()
    data class Store(val pkg: String) : LinkStep()
}
