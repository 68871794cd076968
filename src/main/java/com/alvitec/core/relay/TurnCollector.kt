/*
 * Implements a FlowCollector that either folds a stream of relay events into one Turn or turns
 * shell show requests into navigation and state changes. Both modes reuse the same untyped fields
 * with different types. The creator must fill them to match classId before collection starts, or
 * the casts in emit fail. In mode 0, events only take effect until end holds a result.
 */
package com.alvitec.core.relay

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.ui.ShellParts
import com.alvitec.app.ui.ShellRequests
import com.alvitec.app.ui.shellPlace
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import java.util.Objects
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Flow collector whose [classId] picks the job: 0 gathers relay events into
 *  one [Turn] stored in [end]; any other value routes shell show requests. */
class TurnCollector(val classId: Int) : FlowCollector<Any?> {
    /**
     * In mode 0 this is a Ref whose element becomes the Turn, and in other modes it is the
     * Navigator.
     */
    var end: Any? = null
    /**
     * In mode 0 this is the callback for Searched events, and in other modes it is the state that
     * receives wish ids.
     */
    var searched: Any? = null
    /**
     * In mode 0 this is the builder for text deltas, and in other modes it is the Wiring passed to
     * shellPlace.
     */
    var text: Any? = null
    /**
     * In mode 0 this is the list of tool calls, and in other modes it is the state that receives
     * find words.
     */
    var toolCalls: Any? = null
    /**
     * In mode 0 this is a Ref holding the latest Usage, and in other modes it is the ShellParts.
     */
    var usage: Any? = null

    override suspend fun emit(value: Any?) {
        if (classId == 0) {
            val it = value as RelayEvent?
            val usage = this.usage as Ref.ObjectRef<Any?>
            val toolCalls = this.toolCalls as ArrayList<RelayEvent.ToolCall>
            val text = this.text as StringBuilder
            val end = this.end as Ref.ObjectRef<Any?>      // holds the finished Turn once the stream ends
            // After Done or Failed sets end, later events are ignored, so text or tool calls
            // arriving after completion never change the stored Turn.
            if (end.element == null) {
                Objects.checkIndex(0, 7)
                when (it) {
                    is RelayEvent.Text -> text.append(it.delta)
                    is RelayEvent.ToolCall -> toolCalls.add(it)
                    is RelayEvent.Usage -> usage.element = it
                    is RelayEvent.Searched -> (searched as (RelayEvent) -> Unit).invoke(it)
                    is RelayEvent.Done -> end.element =
                        Turn.Done(it.output, it.blob, text.toString(), toolCalls.toList(), usage.element as RelayEvent.Usage?)
                    is RelayEvent.Failed -> end.element = Turn.Failed(it.reason, it.retryable)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        } else {
            val exchange = value as ShellRequests.Show?
            val place = this.usage as ShellParts
            val state = this.end as Navigator
            Objects.checkIndex(0, 7)
            when (exchange) {
                is ShellRequests.Show.At -> shellPlace(place, state, text as Wiring, exchange.place)
                is ShellRequests.Show.Written -> { state.go(At(Screen.Written, exchange.id)); place.sheet.close() }
                is ShellRequests.Show.Setting -> state.go(At(when (exchange.id.ordinal) {
                    3 -> Screen.Theme
                    4 -> Screen.Account
                    10 -> Screen.Apps
                    18 -> Screen.Developer
                    else -> Screen.Settings
                }, null))
                is ShellRequests.Show.Item -> state.showItem(exchange.id, exchange.id == "passwords")
                is ShellRequests.Show.Find -> (toolCalls as MutableState<Any?>).value = exchange.word
                is ShellRequests.Show.Wish -> (searched as MutableState<Any?>).value = exchange.id
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
