/*
 * Record holding an id, a WishDoes, a WishCondition, a title and at.
 */
package com.alvitec.core.translate

data class Wish(var id: Long, var does: WishDoes, var condition: WishCondition, var title: String, var at: Long) {
}
