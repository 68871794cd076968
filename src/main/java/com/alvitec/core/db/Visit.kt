/*
 * A mutable record of one visit, holding a Long id, page_id, url, site, title and a Long at.
 */
package com.alvitec.core.db

data class Visit (
  var id: Long,
  var page_id: String,
  var url: String,
  var site: String,
  var title: String,
  var at: Long
)
