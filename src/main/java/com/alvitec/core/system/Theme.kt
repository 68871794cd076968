package com.alvitec.core.system

/** The chosen theme and brightness; either may be null when not set. */
data class Theme(val choice: String?, val brightness: String?)
