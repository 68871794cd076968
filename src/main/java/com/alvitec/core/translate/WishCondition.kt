/*
 * Closed set of conditions for a Wish, so when over it can be exhaustive: a page in one language,
 * or a page of one site. Each is stored as a kind column ("lang", "site") and a value column.
 */
package com.alvitec.core.translate

sealed interface WishCondition {
    /** The kind column a stored wish keeps this condition under. */
    val kindColumn: String

    /** The value column: the language code or the site. */
    val valueColumn: String

    /**
     * Condition holding one code; equality compares that code.
     */
    data class Language(var code: String) : WishCondition {
        override val kindColumn get() = "lang"
        override val valueColumn get() = code
    }

    /**
     * Condition holding one site string; equality compares that string.
     */
    data class Site(var site: String) : WishCondition {
        override val kindColumn get() = "site"
        override val valueColumn get() = site
    }
}
