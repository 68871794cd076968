/*
 * A mutable record linking one item_id to a site, its url and a Long verified value.
 */
package com.alvitec.core.db

data class Vault_site (
  var item_id: String,
  var site: String,
  var url: String,
  var verified: Long
)
