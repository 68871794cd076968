/*
 * Holds four account values for display with value semantics: equals, hashCode and toString all
 * read the same four fields in the same order, so two states with equal fields compare equal and
 * hash alike.
 */
package com.alvitec.app.ui.screens

/** The account figures a settings screen shows: the spend line, the share of the month used, the pace and the phone. */
data class AccountState(val spend: String, val spent: Float, val pace: String, val phone: String)
