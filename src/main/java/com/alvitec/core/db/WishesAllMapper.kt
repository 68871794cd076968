/*
 * Builds a Wish from the six wish column values, in select order.
 */
package com.alvitec.core.db

public val WishesAllMapper:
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
