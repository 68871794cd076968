/*
 * Supplies Action$Kind's serializer by reading its cached serializer delegate on every call.
 */
package com.alvitec.core.request;

import kotlinx.serialization.KSerializer;

public final class Action$Kind$Companion {
    public final KSerializer serializer() {
        return (KSerializer) Action$Kind.$cachedSerializer$delegate.getValue();
    }
}
