/*
 * One entry of the navigation stack: a screen and the key of what it shows, such as a tab id for a
 * page or a page id for a written page.
 */
package com.alvitec.core.navigation

import kotlinx.serialization.Serializable

/** A destination: [screen] showing [key], or null where the screen needs none. */
@Serializable
data class At(val screen: Screen, val key: String?)
