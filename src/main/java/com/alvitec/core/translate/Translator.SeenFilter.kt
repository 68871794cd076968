/*
 * Predicate that passes every int except the one given as seen.
 */
package com.alvitec.core.translate

class SeenFilter(private val seen: Int) {
    fun test(value: Int): Boolean {
        return value != this.seen
    }
}
