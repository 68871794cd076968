/*
 * A mutable record pairing one item_id with one tag string, neither of which may be null.
 */
package com.alvitec.core.db

data class Vault_tag (
  var item_id: String,
  var tag: String
)
