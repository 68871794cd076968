/*
 * Builds a Verdict from two strings, passed in the order received.
 */
package com.alvitec.core.db

import kotlin.jvm.functions.Function2

public object VerdictFactory :
  Function2<String, String, Verdict> {
  override fun invoke(verdict: String, reason: String): Verdict = Verdict(verdict, reason)
}
