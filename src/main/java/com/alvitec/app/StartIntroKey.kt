/*
 * The stored form of the start intro choice: its name in lower case ("full", "short", "off"),
 * the value of the start_intro setting.
 */
package com.alvitec.app

import com.alvitec.core.system.StartIntro
import java.util.Locale

/** The start_intro setting's value for this choice. */
val StartIntro.key: String get() = name.lowercase(Locale.ROOT)
