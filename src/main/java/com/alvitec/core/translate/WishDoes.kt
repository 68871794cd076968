/*
 * What a standing wish does to the pages it matches, with the word it is stored under and the
 * icon its line shows.
 */
package com.alvitec.core.translate

/** The action of a standing wish. */
enum class WishDoes(val wire: String, val icon: String) {
    Translate("translate", "translate"),
}
