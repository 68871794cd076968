/*
 * Routes a command that acts on a page: the browser finds the tab the call's page names, and the
 * app's commands tell the user when no page is open.
 */
package com.alvitec.app.system

import com.alvitec.core.browser.Browser

/** The browser a page command's tab comes from, and the app commands that answer the user. */
class CommandRouter(val browser: Browser, val commands: AppCommands)
