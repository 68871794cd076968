/*
 * The model relay the app creates: each call posts its request to the backend's /api/relay
 * through SseRelayCallProducer and hands on the server-sent events as RelayEvents.
 */
package com.alvitec.core.relay

import com.alvitec.core.backend.Backend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/** Relays model calls through [backend]. */
class SseRelay(private val backend: Backend) : ModelRelay {
    /** A cold flow: each collection sends the request once and ends after its Done or Failed. */
    override fun call(relayRequest: RelayRequest): Flow<RelayEvent> = channelFlow {
        with(SseRelayCallProducer(relayRequest, backend)) { relay() }
    }
}
