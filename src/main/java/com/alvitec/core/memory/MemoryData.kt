/*
 * What a memory pass sends to the relay, what it reads back, and how the pass ended.
 */
package com.alvitec.core.memory

import kotlinx.serialization.Serializable

/** The pass's input: the current memories and offers, recent requests and new page visits. */
@Serializable
data class MemoryData(
    val memories: List<MemoryRef>,
    val offers: List<OfferRef>,
    val requests: List<RequestRef>,
    val visits: List<VisitRef>,
)

/**
 * The pass's output: memory ids to [forget], offer ids to drop, memories and offers to store, and
 * words to keep for visited pages.
 */
@Serializable
data class MemoryOutput(
    val forget: List<String>,
    val dropOffers: List<String>,
    val memories: List<MemoryChange>,
    val offers: List<OfferRef>,
    val pageWords: List<PageWords>,
)

/** Words that describe the page at [url], for the search index. */
@Serializable
data class PageWords(val url: String, val words: List<String>)

/** How one memory pass ended. */
enum class PassResult {
    NothingNew,
    Waiting,
    LocalOnly,
    Failed,
    Prepared,
}
