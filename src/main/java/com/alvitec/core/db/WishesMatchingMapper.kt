/*
 * Turns six wish column values, in select order, into a Wish.
 */
package com.alvitec.core.db

public val WishesMatchingMapper:
    (
  Long,
  String,
  String,
  String,
  String,
  Long,
) -> Wish = { id, does, kind, value, title, at ->
  Wish(
    id,
    does,
    kind,
    value,
    title,
    at
  )
}
