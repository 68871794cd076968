/*
 * Holds one vault entry as immutable values: text descriptors, nullable optional columns,
 * sealed_key and payload as byte arrays, and Long timestamps.
 */
package com.alvitec.core.db

/**
 * The generated equals and hashCode compare the ByteArray fields by reference, not by content.
 */
data class Vault_item (
  val id: String,
  val kind: String,
  val title: String,
  val username: String,
  val hint: String,
  val group_name: String?,
  val service: String?,
  val fields: String,
  val holds: String,
  val parts: String,
  val sign_in_with: String?,
  val password_tag: String?,
  val totp_tag: String?,
  val password_since: Long?,
  val sealed_key: ByteArray,
  val payload: ByteArray,
  val created: Long,
  val updated: Long,  val used: Long,
  val deleted_at: Long?
)
