/*
 * The find bar's actions for one page, as LivePage hands them to PageScreen: open the bar, search
 * a text on the page, close the bar.
 */
package com.alvitec.app.ui

/** Opens the find bar ([start]), finds a text on the page ([text]) and closes the bar ([close]). */
class PageFind(val start: () -> Unit, val text: (String) -> Unit, val close: () -> Unit)
