package com.alvitec.app.system

// Pairs the two developer flags.
private val BooleanPair = { a: Boolean, b: Boolean -> (a to b) }
