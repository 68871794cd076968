package com.alvitec.app

/** Gives the text only while the flag is on, null otherwise. */
internal val textWhenOn: suspend (Boolean, String) -> String? = { on, text -> if (on) text else null }
