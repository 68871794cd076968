/*
 * Formats an epoch-millisecond value into a String by passing it to localStamp.
 */
package com.alvitec.app

import com.alvitec.app.system.localStamp

internal val lookupStamp: (Long) -> String = { ms -> localStamp(ms) }
