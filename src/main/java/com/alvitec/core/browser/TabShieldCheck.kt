/*
 * Checks the security of a tab's page and stores the verdict in the tab state, unless the page has
 * changed while the check ran. The constructor captures the state, site, asked list and document
 * counter at creation. `run` builds the check input from the state's url, the current title and
 * the page's forms and text, then waits for `env.security.check`. A verdict the user
 * continued past for the site replaces the fresh result in the state.
 */
package com.alvitec.core.browser

import com.alvitec.app.browser.forms
import com.alvitec.app.browser.text
import com.alvitec.core.security.SecurityData
import com.alvitec.core.security.Shield
import com.alvitec.core.system.Qa
import com.alvitec.core.system.qaName
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Runs the security check for the tab's page and stores the verdict while the document is unchanged;
 *  a verdict the user continued past for [site] takes precedence. */
class TabShieldCheck(
    private val tab: Tab,
    private val state: TabState,
    private val site: String,
    private val asked: List<String>,
    private val document: Int,
) {
    suspend fun run() {
        // Without an attached engine there is nothing to read, so no check runs.
        val view = tab.engine ?: return
        val data = SecurityData(
            state.url, site, tab.current.value.title, asked,
            view.forms(), view.text().joinToString("\n"), emptyList(),
        )
        // The second argument is true only for non-private tabs.
        val result = tab.env.security.check(data, !tab.`private`)
        // The check suspends, so a document counter that moved meanwhile means the result belongs
        // to an older page and is dropped.
        if (tab.documents != document) return
        // The timeline below records the fresh result even when a continued verdict is stored.
        tab.current.update { it.copy(shield = tab.continued[site] ?: result) }
        val timeline = Qa.timeline
        if (timeline.on) {
            timeline.record("page.shield", buildJsonObject {
                put("tab", tab.id)
                if (tab.`private`) {
                    put("private", JsonPrimitive(true))
                } else {
                    put("url", state.url)
                    put("verdict", result.qaName())
                    (result as? Shield.Failed)?.let { put("reason", it.reason) }
                }
            }, false)
        }
    }
}
