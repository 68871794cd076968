/*
 * Contract for sending a RelayRequest and receiving its results as a Flow.
 */
package com.alvitec.core.relay;

import kotlinx.coroutines.flow.Flow;

public interface ModelRelay {
    Flow call(RelayRequest relayRequest);
}
