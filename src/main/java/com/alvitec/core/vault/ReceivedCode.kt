/*
 * Holds one received code with its source, optional sender, time and text.
 */
package com.alvitec.core.vault

data class ReceivedCode(
    var id: String,
    var code: String,
    var source: CodeSource,
    var sender: String?,
    var at: Long,
    var text: String,
)
