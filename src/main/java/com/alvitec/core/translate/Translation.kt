package com.alvitec.core.translate

/** Per-tab translation state: the source language [from] (null when unknown),
 * the [document], and progress flags. */
data class Translation(
    val from: String?,
    val document: Int,
    val working: Boolean,
    val failed: Boolean,
    /** Batches finished so far. */
    val batches: Int,
)
