/*
 * Starts two suspending flow collections that each keep running until their source completes: one
 * passes shell over values, with the previous one kept in a shared Ref, and one passes browser
 * tabs paired with writer pages.
 */
package com.alvitec.app

import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.custom.Writer
import com.alvitec.core.shell.Over
import kotlinx.coroutines.flow.combine
import kotlin.jvm.internal.Ref

suspend fun runOverCollection(shell: ShellRequests, wiring: Wiring) {
    // Shared holder so the collector can keep the previously seen value between emissions
    val before = Ref.ObjectRef<Over>()
    // Seeding with a fresh Over means the first emission never finds a null previous value.
    before.element = Over()
    shell.over.collect(SheetWiringCollector(0).also { it.before = before; it.owner = wiring.sheetPart })
}

internal suspend fun runTabsCombination(wiring: Wiring, writer: Writer, method: PagePictures) {
    // combine emits only once both flows have emitted, then pairs the latest of each whenever
    // either changes.
    // The pair becomes the open set of tabs and written pages, which the pictures are pruned to.
    combine(wiring.browser.tabs, writer.pages) { tabs, pages -> SheetWiringLambda(wiring.lookup).openIds(tabs, pages) }
        .collect(WiringCollector(1).also { it.target = method })
}
