/*
 * A mutable record that holds only a Long id and a url string.
 */
package com.alvitec.core.db

data class VisitsLike (
  var id: Long,
  var url: String
)
