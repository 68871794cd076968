/*
 * The per-app link choices (open the app, ask, or stay on the page), kept in the "app_choices"
 * setting as a JSON object from package name to choice, e.g. {"com.example.maps":"Open"}. An app a
 * link went to is remembered as seen, with Ask, so the settings list offers it.
 */
package com.alvitec.core.browser

import com.alvitec.core.backend.WireJson
import com.alvitec.core.system.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** The link choice of each app, read from [settings] once and written back on each change. */
class AppChoices(private val settings: Settings) {
    private val choices = MutableStateFlow(read())

    /** Package name to its choice; a package not in the map is asked. */
    val state: StateFlow<Map<String, AppChoice>> = choices.asStateFlow()

    // An unreadable setting or an unknown choice name reads as no entry.
    private fun read(): Map<String, AppChoice> {
        val stored = settings.get("app_choices") ?: return emptyMap()
        val json = runCatching { WireJson.parseToJsonElement(stored) as? JsonObject }.getOrNull() ?: return emptyMap()
        return json.mapNotNull { (pkg, value) ->
            AppChoice.entries.find { it.name == value.jsonPrimitive.content }?.let { pkg to it }
        }.toMap()
    }

    /** Stores [map] as the whole set of choices. */
    fun write(map: Map<String, AppChoice>) {
        choices.value = map
        settings.put("app_choices", JsonObject(map.mapValues { JsonPrimitive(it.value.name) }).toString())
    }

    /** Remembers that a link went to [pkg]; a package with a choice keeps it. */
    fun seen(pkg: String) {
        if (pkg !in choices.value) write(choices.value + (pkg to AppChoice.Ask))
    }
}
