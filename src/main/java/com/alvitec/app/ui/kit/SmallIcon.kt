/*
 * Small icon source: either the fixed glyph or a site with an optional bitmap. Any two Glyph
 * instances compare equal, while Site compares by its fields.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.graphics.ImageBitmap

sealed interface SmallIcon {
    // Always the domino mask glyph, so all instances are equal.
    class Glyph : SmallIcon {
        override fun equals(other: Any?): Boolean = this === other || other is Glyph

        /**
         * A constant hash keeps hashing consistent with the equals above.
         */
        override fun hashCode(): Int = "domino_mask".hashCode()

        override fun toString(): String = "Glyph(name=domino_mask)"
    }

    data class Site(
        val site: String,
        val icon: ImageBitmap?,
    ) : SmallIcon
}
