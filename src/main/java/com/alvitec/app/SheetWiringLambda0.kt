/*
 * Returns one of three current values chosen by classId: the search provider, the page list, or
 * the set of private tab ids. builder must be assigned before invoke.
 */
package com.alvitec.app

import com.alvitec.core.custom.Writer

/** Sheet wiring lambdas without arguments; [classId] selects which body runs. */
class SheetWiringLambda0(val classId: Int) : () -> Any? {
    lateinit var builder: Parts

    override fun invoke(): Any? {
        // Any classId other than 0 or 1 takes the private-tab branch.
        return when (classId) {
            0 -> (builder.url as Wiring).settings.searchProvider.value
            1 -> (builder.body as Writer).pages.value
            else -> {
                // Ids of the tabs that belong to a private session
                (builder.url as Wiring).browser.tabs.value
                    .filter { it.private }
                    .mapTo(HashSet()) { it.id }
            }
        }
    }
}
