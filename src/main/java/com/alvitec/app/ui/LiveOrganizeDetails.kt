/*
 * What the organize pane shows beside a review: an item's password when its details are opened
 * (the vault asks to be unlocked when it is closed), and the icons of the apps the review's rows
 * name, looked up off the main thread.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The password of item [id], opened for the organize pane; empty when it holds none or stays locked. */
suspend fun Vault.reveal(id: String): String = openOrUnlock(id, "Show the password")?.password.orEmpty()

/** The icons of the installed apps among [packages], by package name; apps not installed are left out. */
suspend fun Wiring.appIcons(packages: Set<String>): Map<String, Any> = withContext(Dispatchers.IO) {
    packages.mapNotNull { name -> apps.icon(name)?.let { name to it } }.toMap()
}
