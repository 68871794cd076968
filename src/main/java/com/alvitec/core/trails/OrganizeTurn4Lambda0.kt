/*
 * Looks up a string in the given map, yielding null when it is absent.
 */
package com.alvitec.core.trails

internal class OrganizeTurn4Lambda0(private val map: Map<String, String>) : (String) -> String? {
    override operator fun invoke(it: String): String? = map[it]
}
