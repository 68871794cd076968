package com.alvitec.core.system

import kotlin.time.Instant

/** Whether low token mode is on, and until when. */
data class LowTokenChoice(val on: Boolean, val until: Instant)
