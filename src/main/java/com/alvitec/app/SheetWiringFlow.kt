/*
 * Relays source, which must be assigned before collecting, into the collector through a
 * SheetWiringCollector carrying an index derived from classId.
 */
package com.alvitec.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class SheetWiringFlow(private val classId: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each variant forwards the source through its own mapping case.
        val index = when (classId) {
            0 -> 0
            1 -> 3
            2 -> 4
            else -> 7
        }
        source.collect(SheetWiringCollector(index).also { it.owner = collector })
    }

    lateinit var source: StateFlow<Any?>
}
