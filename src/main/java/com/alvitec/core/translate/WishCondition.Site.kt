/*
 * Condition holding one site string; equality compares that string.
 */
package com.alvitec.core.translate

data class Site(var site: String) : WishCondition {
    }
