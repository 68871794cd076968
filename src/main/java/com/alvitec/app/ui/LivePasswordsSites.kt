/*
 * The apps a password item is linked to, as the item screen lists them beside its web sites: each
 * "androidapp://" site of the item becomes a row with the app's label and icon, read from the
 * phone's package manager off the main thread. An app no longer installed keeps its package name
 * and shows no icon.
 */
package com.alvitec.app.ui

import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.alvitec.app.Wiring
import com.alvitec.app.ui.screens.SiteUi
import com.alvitec.core.vault.ItemMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The apps [meta] is linked to, with their labels and icons. */
internal suspend fun Wiring.linkedSites(meta: ItemMeta): List<SiteUi> = withContext(Dispatchers.IO) {
    meta.sites.filter { it.site.startsWith("androidapp://") }.map { site ->
        val pkg = site.site.removePrefix("androidapp://")
        val icon = apps.icon(pkg)?.let { runCatching { it.toBitmap().asImageBitmap() }.getOrNull() }
        SiteUi(pkg, site.url.ifBlank { site.site }, app = apps.label(pkg) ?: pkg, icon = icon)
    }
}
