/*
 * The browser tools an agent task calls (open, look, act, read, wait), over the browser and its
 * tools. R8 merged this role into the wiring's parts class under OkHttp's Request.Builder name;
 * the tool bodies (OpenTool, ActTool, ReadTool, WaitTool) name it BrowserAgentTools, so it stands
 * here under that name.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.Tool
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.text
import com.alvitec.core.agents.tool
import io.ktor.http.URLDecodeException
import kotlinx.serialization.json.JsonPrimitive

/** The five browser tools of an agent task, each checking that the task opened the tab it names. */
class BrowserAgentTools {
    @JvmField val browser: Browser
    @JvmField val tools: BrowserTools
    @JvmField internal val handlers: List<Tool>

    /**
     * Keeps the browser and tools and builds the fixed list of five named tools that getHandlers
     * returns.
     */
    constructor(browser: Browser, tools: BrowserTools) {
        this.browser = browser
        this.tools = tools
        handlers = listOf(
            tool("open", true) { args, scope -> OpenTool(this)(args, scope) },
            // A full look at the page of a tab the task opened.
            tool("look", true) { args, scope -> args.text("tab").let { tab -> owned(tab, scope); JsonPrimitive(tools.look(tab)) } },
            tool("act", false) { args, scope -> ActTool(this)(args, scope) },
            tool("read", true) { args, scope -> ReadTool(this)(args, scope) },
            tool("wait", true) { args, scope -> WaitTool(this)(args, scope) }
        )
    }

    /**
     * Rejects a tab id that the tool scope has not recorded, throwing before any action runs on
     * that tab.
     */
    fun owned(tab: String, scope: ToolScope) {
        if (!scope.tabs.contains(tab)) {
            throw URLDecodeException("Tab $tab isn't one this task opened; open the page first.")
        }
    }

    /**
     * Returns the five-tool list built by the browser-and-tools constructor.
     */
    internal fun getHandlers(): List<Tool> {
        return handlers
    }
}
