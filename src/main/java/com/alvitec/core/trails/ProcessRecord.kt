/*
 * Immutable, non-serializable record of one process's kind, told items, work and update value.
 */
package com.alvitec.core.trails

data class ProcessRecord(
    val id: String,
    val kind: ProcessKind,
    val told: List<String>,
    val work: String?,
    val updated: Long
)
