/*
 * Builds an Outbox from a client id and a body, in that order.
 */
package com.alvitec.core.db

internal object OutboxPendingFactory : (String, String) -> Outbox {
  override fun invoke(clientId: String, body: String): Outbox = Outbox(clientId, body)
}
