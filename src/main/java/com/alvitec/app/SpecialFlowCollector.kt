/*
 * Routes each emitted value through one fixed transform chosen by classId, then forwards the
 * result to downstream. Each branch casts the value to the type it expects, so a value of the
 * wrong type throws ClassCastException instead of being skipped. Most branches map a value to a
 * new one, while the Boolean branch and the fallback may emit nothing.
 */
package com.alvitec.app

import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkSpec
import com.alvitec.core.backend.Credential
import com.alvitec.core.modes.NoTokenCause
import com.alvitec.core.sheet.SheetState
import com.alvitec.core.voice.VoiceState
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

/**
 * Downstream collector shared by several map and filter operators; [classId]
 * selects which transform is applied before forwarding to [downstream].
 */
class SpecialFlowCollector(val classId: Int) : FlowCollector<Any?> {
    /**
     * Must be assigned before the first emit, because reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var downstream: FlowCollector<Any?>

    override suspend fun emit(value: Any?) {
        // Any classId not listed forwards the value unchanged, and null values are dropped.
        when (classId) {
            // A null cause stays null, and a cause that matches neither branch throws
            // NoWhenBranchMatchedException.
            0 -> downstream.emit(
                when (value as NoTokenCause?) {
                    null -> null
                    NoTokenCause.Offline -> "You're offline"
                    NoTokenCause.Unreachable -> "Can't reach Quillmark"
                    else -> throw NoWhenBranchMatchedException()
                },
            )
            // Work specs become WorkInfo; enqueued work gets its computed next run time.
            1 -> downstream.emit(
                @Suppress("UNCHECKED_CAST")
                (value as List<WorkSpec.WorkInfoPojo>).map { pojo ->
                    val state = pojo.state
                    // Only the first progress entry is used, and an empty progress list gives
                    // Data.EMPTY.
                    WorkInfo(
                        UUID.fromString(pojo.id),
                        state,
                        HashSet(pojo.tags),
                        pojo.output,
                        if (pojo.progress.isNotEmpty()) pojo.progress[0] else Data.EMPTY,
                        pojo.runAttemptCount,
                        pojo.generation,
                        pojo.constraints,
                        pojo.initialDelay,
                        if (pojo.intervalDuration != 0L) {
                            // A nonzero interval marks periodic work, so one-time work gets null
                            // here.
                            WorkInfo.PeriodicityInfo(
                                pojo.intervalDuration,
                                pojo.flexDuration,
                            )
                        } else {
                            null
                        },
                        if (state == WorkInfo.State.ENQUEUED) {
                            // Inside this branch the state is already ENQUEUED, so the first
                            // argument reduces to runAttemptCount > 0. A spec with zero attempts
                            // passes false.
                            WorkSpec.calculateNextRunTime(
                                state === WorkInfo.State.ENQUEUED && pojo.runAttemptCount > 0,
                                pojo.runAttemptCount,
                                pojo.backoffPolicy,
                                pojo.backoffDelayDuration,
                                pojo.lastEnqueueTime,
                                pojo.periodCount,
                                pojo.intervalDuration != 0L,
                                pojo.initialDelay,
                                pojo.flexDuration,
                                pojo.intervalDuration,
                                pojo.nextScheduleTimeOverride,
                            )
                        } else {
                            // Work that is not enqueued gets Long.MAX_VALUE as its next run time.
                            Long.MAX_VALUE
                        },
                        pojo.stopReason,
                    )
                },
            )
            // Works as a filter: true is forwarded, and false emits nothing.
            2 -> if (value as Boolean) downstream.emit(value)
            // The value is truncated to an Int before the comparison, so 0.9 becomes 0 and gives
            // false, while 1.5 becomes 1 and gives true.
            3 -> downstream.emit((value as Number).toInt() > 0)
            // A null credential emits null instead of being skipped.
            4 -> downstream.emit((value as Credential?)?.accountId)
            5 -> downstream.emit((value as SheetState).shown)
            6 -> downstream.emit((value as SheetState).words)
            7 -> downstream.emit(value as VoiceState == VoiceState.On)
            else -> value?.let { downstream.emit(it) }
        }
    }
}
