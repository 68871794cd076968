/*
 * The name a site check state goes by in QA records: its class name in lower case, as other
 * QA entries name sealed states (for example Shield.Failed becomes "failed").
 */
package com.alvitec.core.system

import com.alvitec.core.security.Shield
import java.util.Locale

/** The lower-case name of this check state for the QA timeline ("none", "checking", "clear", "failed", "verified"). */
fun Shield.qaName(): String = (this::class.simpleName ?: "").lowercase(Locale.ROOT)
