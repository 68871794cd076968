/*
 * Reacts to flow values by classId: 0 takes a Tab and bumps that tab's session more counter, 1
 * takes a Mode and bumps every session's counter, and any other id takes a String, empties the
 * translator's memoed and parked collections and calls original for each session whose tab still
 * exists.
 */
package com.alvitec.core.translate

import com.alvitec.core.browser.Tab
import kotlinx.coroutines.flow.update

class Collector(
    private val classId : Int,
) : kotlinx.coroutines.flow.FlowCollector<kotlin.Any?> {
        /**
         * Must be assigned before the first emit, or reading it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var translator: com.alvitec.core.translate.Translator
        override suspend fun emit(value: kotlin.Any?){
            when (this.classId){
                0 -> {
                    val tab = value as Tab
                    // A tab with no session is ignored, since the safe call skips the update.
                    this.translator.sessions[tab.id]?.more?.update{ state -> state + 1 }
                }
                1 -> {
                    val mode = value as com.alvitec.core.modes.Mode
                    for (session in this.translator.sessions.values){
                        session.more.update{
                            state -> state + 1
                        }
                    }
                }
                else -> {
                    val code = value as kotlin.String
                    this.translator.memoed.clear()
                    this.translator.parked.clear()
                    // Loops over a copy of the keys, so original can change sessions without
                    // disturbing the loop; ids with no open tab are skipped.
                    for (id in this.translator.sessions.keys.toList()){
                        val tab = this.translator.browser.tabs.value.find {
                            tab -> tab.id == id
                        } ?: continue
                        this.translator.original(tab)
                    }
                }
            }
        }
    }
