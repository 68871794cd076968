/*
 * Closed set of conditions for a Wish, so when over it can be exhaustive.
 */
package com.alvitec.core.translate

sealed interface WishCondition {
}
