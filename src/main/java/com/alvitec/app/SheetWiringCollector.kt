/*
 * Forwards, filters or reacts to values from many flows in one collector type, choosing its
 * behaviour by the class id fixed at construction. Each case reads its captured objects from the
 * two untyped fields `before` and `owner`, so whoever builds an instance must fill them with the
 * types that case casts to. Some cases only update state, while others pass values on to a
 * downstream collector kept in one of those fields. The two extra `emit` overloads serve the
 * saved-item case and the fallback case.
 */
package com.alvitec.app

import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Flow collectors merged into one type, picked by class id:
 * 0=captures the previous page when the tab or its text changes while the sheet is hidden,
 * 1=focus tracking, 2=link interaction state, 3=Offset follow (animate when y changes, otherwise snap),
 * 4=ripple state layer, 5=constraints state forwarding, 6=saved item toast, 7=saved items of one tab,
 * 8=organize notice for one process, 9=speech model status, 10=clears unreachable when the value turns true,
 * 11=relay outage detection, 12=drop(1), 13=first(predicate), 14=onEach, other=lazy start command.
 * Cases 2, 4 and 13, library collectors R8 merged in, stand in SheetWiringCollector.2.kt.
 */
class SheetWiringCollector(private val classId: Int) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    /**
     * Captured object for the active case, such as a previous-value ref, a scope, a state or a
     * downstream collector; its type depends on classId.
     */
    @JvmField var before: Any? = null
    /**
     * Second captured object, read the same way as before; a wrong type for the case fails with a
     * ClassCastException on the first emit.
     */
    @JvmField var owner: Any? = null
    override suspend fun emit(value: Any?) { when (classId) {
        0 -> { val over = value as com.alvitec.core.shell.Over; val ref = before as kotlin.jvm.internal.Ref.ObjectRef<com.alvitec.core.shell.Over>; val r = owner as Parts
            // The previous page is captured only while the sheet is hidden and only when the tab
            // or the written flag differs, so an identical emission takes no picture.
            if (!(r.tags as com.alvitec.core.sheet.Sheet).state.value.shown && (ref.element.tab != over.tab || ref.element.written != over.written)) (r.method as com.alvitec.app.ui.PagePictures).capture(ref.element)
            // The ref is always advanced, so the next comparison is against the latest value
            // whether or not a capture happened.
            ref.element = over }
        // An Unfocus removes its own Focus, so the state stays true while any earlier Focus is
        // still open; two Focus events and one Unfocus leave it true.
        1 -> { val it = value as androidx.compose.foundation.interaction.Interaction; val focused = owner as java.util.ArrayList<androidx.compose.foundation.interaction.Interaction>; if (it is androidx.compose.foundation.interaction.FocusInteraction.Focus) focused.add(it) else if (it is androidx.compose.foundation.interaction.FocusInteraction.Unfocus) focused.remove(it.focus); (before as androidx.compose.runtime.MutableState<Boolean>).value = focused.isNotEmpty() }
        // Offset packs x in the high 32 bits and y in the low 32 bits, so the low half read below
        // is the y value.
        3 -> { val target = (value as androidx.compose.ui.geometry.Offset).packedValue; val animating = owner as androidx.compose.animation.core.Animatable<androidx.compose.ui.geometry.Offset, *>; val cur = animating.value.packedValue
            // 0x7FC00000_7FC00000 is the packed form of Offset.Unspecified
            if ((cur and 0x7FFFFFFF_7FFFFFFFL) != 0x7FC00000_7FC00000L && (target and 0x7FFFFFFF_7FFFFFFFL) != 0x7FC00000_7FC00000L
                && Float.fromBits((cur and 0xFFFFFFFFL).toInt()) != Float.fromBits((target and 0xFFFFFFFFL).toInt())) (before as kotlinx.coroutines.CoroutineScope).launch { animating.animateTo(androidx.compose.ui.geometry.Offset(target)) }
            else animating.snapTo(androidx.compose.ui.geometry.Offset(target)) }
        // Each constraints state is passed on with the WorkSpec held in before.
        5 -> { val constraints = value as androidx.work.impl.constraints.ConstraintsState; (owner as androidx.work.impl.constraints.OnConstraintsStateChangedListener).onConstraintsStateChanged(before as androidx.work.impl.model.WorkSpec, constraints) }
        6 -> emit(value as com.alvitec.core.vault.Saved)
        // Only saved events whose tab matches the captured tab's id reach the downstream
        // collector.
        7 -> { val it = value as com.alvitec.core.vault.Saved; val downstream = owner as kotlinx.coroutines.flow.FlowCollector<Any?>
            if (it.tab == (before as com.alvitec.core.browser.Tab).id) downstream.emit(value) }
        8 -> { val err = value as com.alvitec.core.trails.Organize.Notice
            // Only notices for the captured process that are not yet applied update the text;
            // others are ignored.
            if (err.process == owner as String && !err.applied) (before as androidx.compose.runtime.MutableState<String>).value = err.text }
        9 -> { val model = before as com.alvitec.app.voice.SpeechModel; val collector = owner as kotlinx.coroutines.flow.FlowCollector<Any?>; val infos = value as List<androidx.work.WorkInfo>
            val status: com.alvitec.app.voice.ModelStatus = if (com.alvitec.app.voice.ready(model.context)) com.alvitec.app.voice.ModelStatus.Ready
                else { val done = infos.firstOrNull()?.progress?.keyValueMap?.get("done")?.let { if (it is Long) it else -1L } ?: -1L
                    val running = infos.firstOrNull()?.state == androidx.work.WorkInfo.State.RUNNING
                    // Download progress is shown only while the first work item is RUNNING with a
                    // known count; for example, done = 0 while running yields Downloading(0f).
                    if (running && done >= 0) com.alvitec.app.voice.ModelStatus.Downloading(done.toFloat() / com.alvitec.app.voice.SpeechModel.TOTAL.toFloat())
                    else com.alvitec.app.voice.ModelStatus.Waiting }
            collector.emit(status) }
        // Unreachable is cleared only on a false-to-true change, so repeated true values do not
        // clear it again.
        10 -> { val openNow = value as Boolean; val prev = owner as kotlin.jvm.internal.Ref.BooleanRef
            if (openNow && !prev.element) (before as com.alvitec.core.modes.Modes).unreachable.value = false
            prev.element = openNow }
        11 -> { val event = value as com.alvitec.core.relay.RelayEvent?; val modes = owner as com.alvitec.core.modes.Modes
            // Matches reasons starting with "unreachable", exactly "provider_unavailable", or
            // whose first two words are "http 502", "http 503" or "http 504", so "http 503 busy"
            // counts.
            fun isOutageSignal(reason: String): Boolean = reason.startsWith("unreachable")
                || reason.split(' ').take(2).joinToString(" ") in arrayOf("http 502", "http 503", "http 504").toSet() || reason == "provider_unavailable"
            when (event) {
                is com.alvitec.core.relay.RelayEvent.Failed -> if (isOutageSignal(event.reason)) modes.unreachable.value = true
                is com.alvitec.core.relay.RelayEvent.Done -> modes.unreachable.value = false
                else -> {}
            }
            (before as kotlinx.coroutines.flow.FlowCollector<Any?>).emit(event) }
        // The IntRef counts the first value and drops it, then every later value is forwarded.
        12 -> { val skip = owner as kotlin.jvm.internal.Ref.IntRef; if (skip.element >= 1) { (before as kotlinx.coroutines.flow.FlowCollector<Any?>).emit(value) } else skip.element++ }
        // The matching value is stored in the ref, and the abort exception stops collecting the
        // upstream flow.
        // The action runs to completion before the value is forwarded.
        14 -> { val down = owner as kotlinx.coroutines.flow.FlowCollector<Any?>; val action = before as suspend (Any?) -> Unit; action(value); down.emit(value) }
        else -> emit((value as kotlin.Number).toInt())
    } }
    /**
     * A problem sets an error line state and leaves captured untouched; otherwise the item is
     * shown for 5000 ms and then cleared.
     */
    suspend fun emit(it: com.alvitec.core.vault.Saved) { val captured = before as androidx.compose.runtime.MutableState<Any?>
        val problem = it.problem
        if (problem != null) (owner as androidx.compose.runtime.MutableState<com.alvitec.app.ui.kit.LineState?>).value = com.alvitec.app.ui.kit.LineState(problem, "error")
        else { captured.value = it.item; kotlinx.coroutines.delay(5000L); captured.value = null } }
    /**
     * Only the first positive count sends START, guarded by the BooleanRef; for example, counts 0,
     * 1 and 2 send it once, at 1.
     */
    suspend fun emit(v: Int) { if (v > 0) { val fired = owner as kotlin.jvm.internal.Ref.BooleanRef; if (!fired.element) { fired.element = true
        (before as kotlinx.coroutines.flow.FlowCollector<Any?>).emit(kotlinx.coroutines.flow.SharingCommand.START) } } }
}
