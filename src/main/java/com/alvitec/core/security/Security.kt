/*
 * Judges a page's security through a model relay and keeps per-site verdicts in the database.
 * check trims the page data, gathers the saved logins, sends both to the relay and, when asked,
 * caches the verdict. initial reads that cache to give a verdict before any check runs. A relay or
 * decoding failure yields Shield.Clear rather than an error.
 */
package com.alvitec.core.security

import com.alvitec.core.backend.WireJson
import com.alvitec.core.browser.FormInfo
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.flow.StateFlow
import com.alvitec.core.pages.Pages

class Security(
    val db: AlviTecDbImpl,
    private val relay: ModelRelay,
    val pages: Pages,
    val saved: Vault,
    val mode: StateFlow<Mode>,
) {
    /** Asks the relay to judge the current page. Page-derived fields and the saved logins are capped before sending;
     *  with [cache] set, the verdict is stored for the site. */
    suspend fun check(d: SecurityData, cache: Boolean): Shield {
        // When the mode disallows the check, Clear is returned without contacting the relay or
        // writing the cache.
        if (!mode.value.allows(Activity.SecurityCheck, false)) return Shield.Clear
        // Logins whose titles match ignoring case are merged, and sites containing "://" are
        // dropped; entries left without sites are removed before the caps apply.
        val data = SecurityData(
            url = d.url.take(4000),
            site = d.site.take(300),
            title = d.title.take(1000),
            asks = d.asks,
            forms = d.forms.take(10).map { f ->
                FormInfo(f.action?.take(4000), f.fields.take(30).map { it.take(300) })
            },
            text = d.text.take(4000),
            logins = saved.items().filter { it.kind == Kind.Login }
                .groupBy { it.title.lowercase() }
                .map { (_, group) -> SavedLogin(group.first().title, group.flatMap { it.sites.map(ItemSite::site) }.filterNot { it.contains("://") }.distinct().sorted()) }
                .filter { it.sites.isNotEmpty() }.sortedBy { it.name }.take(300)
                .map { SavedLogin(it.name.take(300), it.sites.take(20).map { s -> s.take(300) }) },
        )
        val turn = relay.turn(RelayRequest(agent = "security", feature = Feature.SECURITY, input = WireJson.encodeToJsonElement(SecurityData.serializer(), data)))
        val out = (turn as? Turn.Done)?.output ?: return Shield.Clear   // relay down / failed -> clear
        // Output that does not decode is treated like a failed relay turn.
        val res = runCatching { WireJson.decodeFromJsonElement(SecurityOutput.serializer(), out) }.getOrNull() ?: return Shield.Clear
        // Any verdict other than "fail" is stored as "pass", keyed by the uncapped site.
        if (cache) db.securityQueries.writeVerdict(d.site, if (res.verdict == "fail") "fail" else "pass", res.reason, System.currentTimeMillis())
        return if (res.verdict == "fail") Shield.Failed(res.reason, false, false) else Shield.Verified
    }

    /** The cached verdict for a site; without one, a site with a saved item counts as verified. */
    fun initial(site: String): Shield {
        val row = db.securityQueries.verdict(site).executeAsOneOrNull()
        if (row == null) return if (saved.saved(site)) Shield.Verified else Shield.Clear
        // Only a stored "fail" maps to Failed, so the cached result matches what check returns.
        return when (row.verdict) { "fail" -> Shield.Failed(row.reason, false, false); else -> Shield.Verified }
    }
}
