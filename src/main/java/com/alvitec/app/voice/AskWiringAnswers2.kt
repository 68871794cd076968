/*
 * A zero-argument function reference to localNow that returns its String result as Any? when
 * invoked.
 */
package com.alvitec.app.voice

import com.alvitec.app.system.localNow
import kotlin.jvm.internal.FunctionReferenceImpl

object AskWiringAnswers2 : FunctionReferenceImpl(0,
    Class.forName("com.alvitec.app.system.LocalTimeKt"),
    "localNow",
    "localNow()Ljava/lang/String;", 1), () -> Any?  {
  override operator fun invoke(): Any? = localNow()
}
