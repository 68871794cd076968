/*
 * Builds the three translation commands. Each handler finds the current tab with
 * browser.over(call.page) and reports to the user through say. translate switches a page between
 * its translated and original text. wish parses the query into an action and a condition with
 * Wiring.parse, stores it in wishes, and applies it at once to the open tab if it matches.
 * drop_wish parses the query the same way, removes the wish, and builds its confirmation from the
 * removed wish's title.
 */
package com.alvitec.core.translate

import com.alvitec.app.Wiring
import com.alvitec.core.browser.Browser
import com.alvitec.core.request.Command
import com.alvitec.core.request.CommandCall

/** The translation commands (translate, wish, drop_wish): one [Command] per
 * verb, operating on the current tab. */
internal class TranslateCommands(
    private val browser: Browser,
    private val translator: Translator,
    private val wishes: Wishes,
    private val say: (String) -> Unit,
) {
    val commands = listOf(
        Command("translate", "Translate the open page into English, in place; query: off to show the original", true) { call: CommandCall ->
            val tab = browser.over(call.page)
            // The checks run in order: no tab, then "off" in any case, then translate. A false
            // result from translate means the AI could not be reached.
            if (tab == null) say("Open a page first")
            else if (call.query?.lowercase() == "off") translator.original(tab)
            else if (!translator.translate(tab, userStarted = true)) say("Translation needs AI, which can't be reached now")
        },
        Command("wish", "Keep a standing wish for pages from now on; query: translate, summarize or context, then lang:<ISO 639-1 code> or site:<domain>, such as \"translate lang:es\"", true) { call: CommandCall ->
            if (browser.privateSession.value) say("Standing wishes can't be set in a private session")
            else {
                // A null result means the query could not be read as an action plus a condition,
                // and nothing is stored.
                val parsed = Wiring.parse(call.query, browser::site)
                if (parsed == null) say("AlviTec can't keep that wish")
                else {
                    val (does, condition) = parsed
                    // The returned wish, not the parsed pair, drives both the message and the
                    // check against the open tab below.
                    val wish = wishes.keep(does, condition, call.title)
                    say("${wish.title} · listed in Settings")
                    // A page already open gets the wish too, without a reload.
                    browser.over(call.page)?.let { tab ->
                        val site = translator.browser.site(tab.state.value.url)
                        val language = translator.language(tab)
                        // This check covers both condition kinds. A language wish compares the
                        // tab's detected language, and a site wish compares the site taken from
                        // the tab's URL.
                        val matches = when (val cond = wish.condition) {
                            is WishCondition.Language -> cond.code == language
                            is WishCondition.Site -> cond.site == site
                        }
                        if (matches) when (wish.does) {
                            WishDoes.Translate ->
                                if (tab.id !in translator.sessions && translator.language(tab) != translator.target.value)
                                    translator.translate(tab, userStarted = false)
                            else -> translator.pageAi()
                        }
                    }
                }
            }
        },
        Command("drop_wish", "Drop a standing wish; query as for wish, such as \"translate lang:es\"", true) { call: CommandCall ->
            Wiring.parse(call.query, browser::site)?.let { (does, condition) ->
                val confirmation = wishes.drop(does, condition)?.title?.trim()
                    ?.removePrefix("Always ")?.removePrefix("always ")
                    ?.let { title ->
                        val gerund = GERUNDS[title.substringBefore(' ').lowercase()]
                        // The title is trimmed, any "Always " prefix is removed, and the first
                        // word is looked up. "Always translate Spanish pages" becomes "Stopped
                        // translating Spanish pages". A one-word "Translate" becomes "Stopped
                        // translating" after trimEnd. An unknown verb gives "Stopped: hide ads".
                        if (gerund == null) "Stopped: " + title.replaceFirstChar { it.lowercase() }
                        else "Stopped $gerund ${title.substringAfter(' ', "")}".trimEnd()
                    } ?: "No wish like that"
                // A query that fails to parse and a wish that isn't stored both produce "No wish
                // like that".
                say(confirmation)
            } ?: say("No wish like that")
        },
    )

    /**
     * Only the first word of a title is looked up here; verbs not listed fall back to the
     * "Stopped:" form.
     */
    private companion object {
        /** The verb at the start of a wish title, flipped to -ing for
         * "Stopped …". */
        val GERUNDS = mapOf(
            "translate" to "translating",
            "summarize" to "summarizing",
            "add" to "adding",
            "explain" to "explaining",
        )
    }
}
