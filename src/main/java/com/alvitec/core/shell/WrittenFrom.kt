/*
 * Where a written page draws its words from.
 */
package com.alvitec.core.shell

/** The source of a written page: a fresh web search, or the tabs the user picked. */
enum class WrittenFrom {
    Web,
    Tabs,
}
