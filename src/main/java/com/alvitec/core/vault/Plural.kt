/*
 * Counted nouns for summaries, as in "3 items in 1 group".
 */
package com.alvitec.core.vault

/** [n] and [word], with an "s" unless [n] is one: `plural(2, "item")` is "2 items". */
fun plural(n: Int, word: String): String = "$n $word" + if (n == 1) "" else "s"
