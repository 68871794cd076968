/*
 * Mutable offer record tying an Action and Origin to aliases and a uses count.
 */
package com.alvitec.core.memory

import com.alvitec.core.request.Action

data class StoredOffer(
    var id: Long,
    var title: String,
    var icon: String,
    var action: Action,
    var aliases: List<String>,
    var origin: Origin,
    var uses: Int,
)
