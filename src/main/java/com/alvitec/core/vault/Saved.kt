/*
 * Immutable record of a tab with optional item and problem strings.
 */
package com.alvitec.core.vault

data class Saved(val tab: String, val item: String?, val problem: String?)
