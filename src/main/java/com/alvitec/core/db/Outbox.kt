/*
 * Mutable pairing of a client id with a body string.
 */
package com.alvitec.core.db

public data class Outbox(
  public var client_id: String = "",
  public var body: String = "",
)
