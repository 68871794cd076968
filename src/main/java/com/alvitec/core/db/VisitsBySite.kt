/*
 * A mutable record of site, url, title and a Long at, with no id field.
 */
package com.alvitec.core.db

data class VisitsBySite (
  var site: String,
  var url: String,
  var title: String,
  var at: Long
)
