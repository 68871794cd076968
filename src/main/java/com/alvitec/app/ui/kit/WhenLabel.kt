/*
 * A moment as the lists word it, read off its epoch milliseconds: a time today, a weekday this
 * week, else a date (Whens.label).
 */
package com.alvitec.app.ui.kit

/** This epoch-millisecond moment as [Whens.label] words it, e.g. "14:05" for a time today. */
fun Long.label(): String = Whens.label(this)
