/*
 * How the app opens from the launcher: the full intro, the short one, or none.
 */
package com.alvitec.core.system

/** The start intro the user chose. */
enum class StartIntro { Full, Short, Off }
