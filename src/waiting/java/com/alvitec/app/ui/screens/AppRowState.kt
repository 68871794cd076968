/*
 * Holds one app row with value equality over package, label, choice and icon. equals, hashCode and
 * toString all read the three lateinit fields, so each must be assigned first or the call throws.
 */
package com.alvitec.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import com.alvitec.core.browser.AppChoice

/** State of one app row: package, label, chosen handling and icon. */
class AppRowState {
    lateinit var pkg: String
    lateinit var name: String
    lateinit var choice: AppChoice
    var icon: ImageBitmap? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppRowState) return false
        return pkg == other.pkg && name == other.name && choice == other.choice && icon == other.icon
    }

    override fun hashCode(): Int {
        var result = pkg.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + choice.hashCode()
        // A null icon contributes 0, so every row without an icon hashes alike on that field.
        result = result * 31 + (icon?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "AppRowState(pkg=$pkg, name=$name, choice=$choice, icon=$icon)"
}
