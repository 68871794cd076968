/*
 * Builds a Wish from six column values passed in select order.
 */
package com.alvitec.core.db

public val WishesFindMapper:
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
