package com.alvitec.core.system

/**
 * State of the feedback screen: the typed [text] and [place], an optional
 * screenshot [offer], the draft being [changing], and the [asSaid] and
 * [sending] flags.
 */
data class FeedbackView(
    val text: String,
    val place: String,
    val offer: ShotOffer?,
    val changing: FeedbackDrafts.Running?,
    val asSaid: Boolean,
    val sending: Boolean,
)
