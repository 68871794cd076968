/*
 * Contract for a sheet that exposes words and shown state flows, plus the calls that change them.
 */
package com.alvitec.core.shell

import kotlinx.coroutines.flow.StateFlow

interface SheetPort {

    val words: StateFlow<String>

    val shown: StateFlow<Boolean>

    fun heard(words: String)

    fun open(overSite: Boolean)

    fun edit(words: String)

    fun close()

    fun history()

    fun send()
}
