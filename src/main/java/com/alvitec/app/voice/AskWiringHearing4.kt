/*
 * A zero-argument function reference to System.currentTimeMillis that returns the wall-clock
 * milliseconds boxed as Any?.
 */
package com.alvitec.app.voice

import kotlin.jvm.internal.FunctionReferenceImpl

object AskWiringHearing4 : FunctionReferenceImpl(0,
    System::class.java,
    "currentTimeMillis",
    "currentTimeMillis()J", 0), () -> Any?  {
  override operator fun invoke(): Any? = java.lang.System.currentTimeMillis()
}
