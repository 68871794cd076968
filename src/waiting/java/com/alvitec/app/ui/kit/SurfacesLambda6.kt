/*
 * Runs no-argument callbacks from captured slots. Id 0 records a line as shown, id 1 builds a
 * SheetState, and id 2, set up by the secondary constructor, decides where a back press goes from
 * the current route.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import com.alvitec.core.system.Qa
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * No-argument callbacks for Surfaces, picked by [classId]; the route constructor selects the
 * back-navigation handler.
 */
class SurfacesLambda6(val classId: Int) : () -> Any {
    var first: Any? = null
    var fourth: Any? = null
    var flag: Boolean = false
    var second: (() -> Unit)? = null

    /**
     * Fixes classId at 2 and stores route in first, the edit callback in fourth, the edit flag in
     * flag and the cancel callback in second.
     */
    constructor(route: String, onEditItem: (String) -> Unit, isEdit: Boolean, onCancel: () -> Unit) : this(2) {
        first = route
        fourth = onEditItem
        flag = isEdit
        second = onCancel
    }

    override fun invoke(): Any {
        when (this.classId) {
            0 -> {
                val capture = first as LineState
                val triedOnce = flag
                val onDone = second
                val shown = fourth as MutableState<Set<LineState>>
                // Add the line to the set kept in state.
                shown.value = shown.value + capture
                if (!triedOnce) {
                    throw NullPointerException()
                }
                onDone!!.invoke()
                return Unit
            }
            1 -> {
                val value = first as Set<*>
                val onStateChange = second
                val initialValue = SheetValue.Hidden
                val confirmValueChange = fourth as (SheetValue) -> Boolean
                val skipHiddenState = flag
                // The sheet always starts Hidden, and second must be non-null or the !! throws.
                return SheetState(value, onStateChange!!, initialValue, confirmValueChange, skipHiddenState)
            }
            else -> {
                val route = first as String
                val onEditItem = fourth as (String) -> Unit
                val isEdit = flag
                val onCancel = second
                val timeline = Qa.timeline
                if (timeline.on) {
                    val content = LinkedHashMap<String, JsonElement>()
                    // When the timeline is on, each back press is recorded as a "back" event with
                    // an empty JSON object.
                    timeline.record("back", JsonObject(content), false)
                }
                // Example: route "edit:abc" yields "item:abc". Route "edit:" has nothing after its
                // last colon, so it cancels when isEdit is set and otherwise falls through to
                // "list". Route "list" cancels, "item:x" cancels only in edit mode, and anything
                // else goes to the list.
                if (route.startsWith("edit:") && route.substringAfterLast(':', route).isNotEmpty()) {
                    onEditItem("item:" + route.substringAfterLast(':', route))
                } else if (route.startsWith("edit:") && isEdit) {
                    onCancel!!.invoke()
                } else if (route == "list") {
                    onCancel!!.invoke()
                } else if (route.startsWith("item:") && isEdit) {
                    onCancel!!.invoke()
                } else {
                    onEditItem("list")
                }
                return Unit
            }
        }
    }
}
