/*
 * Describes a tab to open by id and opener, with private and desktop flags.
 */
package com.alvitec.core.browser

data class TabSpec(val id: String, val opener: Opener, val `private`: Boolean, val desktop: Boolean)
