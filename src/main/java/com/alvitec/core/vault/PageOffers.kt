/*
 * What the fill strip asks of the vault about the page in a tab: offer picks the saved login to
 * offer when the page asks to sign in, and settle tells, once the page after a sign-in has loaded,
 * how that sign-in went. FillChoices builds the strip's choice lookups over the vault and codes.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState

/** The saved login to offer on [tab]'s page in [state]. */
@Suppress("UNUSED_PARAMETER")
fun Vault.offer(tab: Tab, state: TabState): SignInLine.Offer? = offer(state)

/**
 * The saved login to offer on the page in [state]: the best one filed for the page's site (its
 * own sites first, then those sharing a service), or null when the page asks for no login.
 */
fun Vault.offer(state: TabState): SignInLine.Offer? {
    if (Ask.Login !in state.asks) return null
    val site = PublicSuffixSites.site(state.url) ?: return null
    val login = forSites(listOf(site)).firstOrNull { it.kind == Kind.Login } ?: return null
    return SignInLine.Offer(
        item = login.id,
        who = login.username.ifBlank { login.title },
        site = site,
        // For example, a page titled "Sign in as ana@example.com" names the login ana@example.com.
        named = login.username.isNotBlank() && state.title.contains(login.username, ignoreCase = true),
        viaService = login.sites.none { it.site == site },
    )
}

/** The saved login to offer on [tab]'s page as it is now. */
fun Vault.offer(tab: Tab): SignInLine.Offer? = offer(tab.state.value)

/**
 * How the sign-in with [pending] went, read from the page in [state] once it has loaded: a page
 * that still asks for the login means the password didn't work; else the login is marked used and
 * filed as verified for the site. Null when the login is gone.
 */
fun Vault.settle(pending: SignInLine.Offer, state: TabState): SignInLine.Ended? {
    val meta = item(pending.item) ?: return null
    if (Ask.Login in state.asks) {
        return SignInLine.Ended("The page still asks to sign in · is ${pending.who}'s password current?", update = true)
    }
    verify(meta.id, pending.site, BwCrypto.origin(state.url))
    used(meta.id)
    return SignInLine.Ended("Signed in as ${pending.who}", notice = true)
}

/** The fill strip's choice lookups over [vault] and [codes]. */
internal fun FillChoices(vault: Vault, codes: Codes): FillChoices =
    FillChoices().also {
        it.vault = vault
        it.codes = codes
    }

/** Every live item of the vault. */
internal fun FillChoices.items(): List<ItemMeta> = vault.items().filter { it.deletedAt == null }

/** The identities among [items] that fill [slot], the user's own first. */
internal fun FillChoices.people(items: List<ItemMeta>, slot: Slot): List<FillChoice> {
    val own = vault.own()
    return items.filter { it.kind == Kind.Identity && it.fills(slot) }
        .sortedBy { it.id != own }
        .map { FillChoice.Person(it) }
}
