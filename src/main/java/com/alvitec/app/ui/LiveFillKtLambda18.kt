/*
 * Creates an object from the stored text: for classId 0 a Compose mutable state holding it,
 * otherwise a logger named by it.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.mutableStateOf

import org.slf4j.LoggerFactory

class LiveFillKtLambda18(private val classId: Int) :
    Function0<Any?> {
    lateinit var text: Any

    override fun invoke(): Any? {
        when (classId) {
            0 -> return mutableStateOf(text as String)
            else -> return LoggerFactory.getLogger(text as String)
        }
    }


}
