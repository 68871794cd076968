/*
 * Condition holding one code; equality compares that code.
 */
package com.alvitec.core.translate

data class Language(var code: String) : WishCondition {
    }
