/*
 * The screens the navigator can put on its stack.
 */
package com.alvitec.core.navigation

import kotlinx.serialization.Serializable

/** A screen of the shell. */
@Serializable
enum class Screen {
    Page,
    Written,
    Settings,
    Theme,
    Account,
    Apps,
    Developer,
    Downloads,
    Spend,
    Organize,
    Feedback,
}
