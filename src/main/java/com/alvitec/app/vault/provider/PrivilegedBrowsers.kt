/*
 * The allowlist of browsers that may ask for credentials on behalf of web sites, in the
 * `{type:"android", info:{package_name, signatures:[{cert_fingerprint_sha256}]}}` shape that
 * Credential Manager reads.
 */
package com.alvitec.app.vault.provider

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The entries of `privileged-browsers.json`, as they were read. */
class PrivilegedBrowsers(val apps: List<JsonElement>) {
    /**
     * Whether [packageName] is listed with one of [fingerprints]; fingerprints compare without
     * case, so "ab:01" matches "AB:01".
     */
    fun trusts(packageName: String, fingerprints: List<String>): Boolean = apps.any { app ->
        val info = (app as? JsonObject)?.get("info")?.jsonObject ?: return@any false
        info["package_name"]?.jsonPrimitive?.content == packageName &&
            info["signatures"]?.jsonArray.orEmpty().any { sig ->
                val print = sig.jsonObject["cert_fingerprint_sha256"]?.jsonPrimitive?.content
                fingerprints.any { it.equals(print, ignoreCase = true) }
            }
    }
}
