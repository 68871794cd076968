/*
 * The wire shape of a page reference: its address, title and controls, without the tab.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** What [PageRefSerializer] writes and reads for a [PageRef]. */
@Serializable
class PageRefWire {
    @JvmField var url: String = ""
    @JvmField var title: String = ""
    @JvmField var controls: List<JsonElement> = emptyList()
}
