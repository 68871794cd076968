/*
 * A mutable record that pairs a Long id and an item_id with sealed_key and payload bytes.
 */
package com.alvitec.core.db

data class Vault_pending (
  var id: Long,
  var item_id: String,
  var sealed_key: ByteArray,
  var payload: ByteArray,
  var at: Long
)
