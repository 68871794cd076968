/*
 * Words for the account's money and tokens: dollar amounts, token counts and the spend line the
 * settings and account screens show.
 */
package com.alvitec.app.ui

import com.alvitec.core.modes.Me
import java.util.Locale

/** Dollars with two decimals and a dot: 1.234 gives "$1.23". */
fun usd(amount: Double): String = "$" + "%.2f".format(Locale.US, amount)

/** A token count in short form: 950 gives "950", 12 345 gives "12.3k", 2 500 000 "2.5M". */
fun tokens(count: Long): String = when {
    count < 1_000 -> "$count"
    count < 1_000_000 -> "%.1fk".format(Locale.US, count / 1_000.0)
    else -> "%.1fM".format(Locale.US, count / 1_000_000.0)
}

/** This month's spend against the allowance, "$1.20 of $20.00"; null while the account is not known. */
fun spendLabel(me: Me?): String? = me?.let { "${usd(it.spentUsd)} of ${usd(it.monthlyUsd)}" }
