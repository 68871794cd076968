/*
 * A mutable pair of non-null strings: a verdict and the reason that goes with it.
 */
package com.alvitec.core.db

data class Verdict (
  var verdict: String,
  var reason: String
)
