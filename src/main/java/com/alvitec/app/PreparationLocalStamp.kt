package com.alvitec.app

import com.alvitec.app.system.localStamp

/** Formats a time in milliseconds as a local stamp. */
val preparationLocalStamp: (Long) -> String = ::localStamp
