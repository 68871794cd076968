/*
 * Describes a tab to open by opener and id, with private and desktop flags.
 */
package com.alvitec.core.browser

data class TabSpec(val opener: Opener, val id: String, val `private`: Boolean, val desktop: Boolean)
