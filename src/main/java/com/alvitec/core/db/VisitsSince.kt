/*
 * A mutable record of one url with its site and title, plus Long visits, last and last_id values.
 */
package com.alvitec.core.db

data class VisitsSince (
  var url: String,
  var site: String,
  var title: String,
  var visits: Long,
  var last: Long,
  var last_id: Long
)
