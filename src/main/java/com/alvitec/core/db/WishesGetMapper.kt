/*
 * Maps six wish column values, in select order, onto one Wish.
 */
package com.alvitec.core.db

public val WishesGetMapper:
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
