/*
 * Lazy-list bodies of Compose's foundation library that R8 merged into RootLambda28 (ids 1 and
 * 2): building a LazyListIntervalContent and calling an item provider factory. They set members
 * the library keeps private, so this file stays out of the build; Compose's own LazyColumn does
 * this work.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collection.MutableVector
import com.alvitec.core.browser.Refs

@Suppress("UNCHECKED_CAST")
internal fun rootLambda28Library(classId: Int, state: MutableState<Any?>): Any? {
    when (classId) {
        1 -> {
            // The state holds a content builder. It runs against a new LazyListIntervalContent
            // whose interval list has been set up first, and the filled content is returned.
            val value = state.value as Function1<LazyListIntervalContent, Unit>
            val content = LazyListIntervalContent()
            // fresh interval list with room for 16 intervals
            val refs = Refs(1)
            refs.byElement = MutableVector(arrayOfNulls<IntervalList.Interval<*>>(16))
            content.intervals = refs
            value.invoke(content)
            return content
        }
        2 -> {
            val content = state.value as Function0<LazyListItemProviderImpl>
            // Returns whatever the stored factory produces on this call.
            return content.invoke()
        }
        else -> return null
    }
}
