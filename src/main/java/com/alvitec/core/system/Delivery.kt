/*
 * What became of typed feedback after it was stored and one send was tried.
 */
package com.alvitec.core.system

/** Sent: the server took it; Refused: the server turned it down; Waiting: it stays in the outbox. */
enum class Delivery { Sent, Refused, Waiting }
