/*
 * One suspend lambda type carries three bodies, chosen by classId, and each runs as a resumable
 * state machine whose step is kept in label. invoke always goes through create, which copies
 * frame, url and values into a fresh instance, and then starts invokeSuspend with a Unit result.
 * Body 2 shares a flow into a state flow. For a custom SharingStarted, body 2 builds a body-1
 * instance to handle each command. Body 0 stands apart and hands a writer for a tab to
 * WebViewTab.main.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.alvitec.core.vault

import androidx.camera.camera2.`Camera2Config$Companion$$ExternalSyntheticLambda1`

import com.alvitec.app.browser.WebViewTab
import com.alvitec.core.custom.WriterChange1

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.`FlowKt__ShareKt$launchSharing$1$1`
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlowImpl
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.NO_VALUE

/**
 * One suspend lambda class for three bodies, picked by [classId]:
 * 0 writes [values] for [frame] into the tab at the origin of [url];
 * 1 reacts to a [SharingCommand] by collecting the flow [frame] into the state flow [url];
 * 2 shares the flow [url] into the state flow [values] as the [SharingStarted] in [frame] asks.
 */
class FillOutcome : SuspendLambda, Function2<Any?, Any?, Any?> {
  /**
   * Current step: bodies 0 and 1 use 0 and 1, and body 2 uses 0 through 4. Any other value takes
   * the else branch.
   */
  @JvmField var label = 0
  @JvmField val classId: Int
  @JvmField val frame: Any?
  @JvmField val url: Any?
  @JvmField val values: Any?
  @JvmField var arg: Any? = null

  /**
   * Builds a body-2 instance and stores initial in arg. create keeps arg, so the value later
   * reaches body 1 as its reset value.
   */
  constructor(
    started: SharingStarted,
    flow: Flow<*>,
    impl: StateFlowImpl<*>,
    initial: Any?,
    continuation: Continuation<Any?>?,
  ) : super(2, continuation) {
    classId = 2
    frame = started
    url = flow
    values = impl
    arg = initial
  }

  constructor(
    frame: Any?,
    url: Any?,
    values: Any?,
    continuation: Continuation<Any?>?,
    classId: Int,
  ) : super(2, continuation) {
    this.classId = classId
    this.frame = frame
    this.url = url
    this.values = values
  }

  /**
   * For bodies 0 and 1, the new instance gets invoke's argument in arg. For body 2, arg keeps the
   * initial value and the CoroutineScope is not stored.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    val continuation = completion as Continuation<Any?>
    return when (classId) {
      0 -> FillOutcome(frame as String, url as String, values as List<*>, continuation, 0).also { it.arg = value }
      1 -> FillOutcome(frame as Flow<*>, url as StateFlowImpl<*>, values, continuation, 1).also { it.arg = value }
      else -> FillOutcome(frame as SharingStarted, url as Flow<*>, values as StateFlowImpl<*>, arg, continuation)
    }
  }

  override fun invoke(value: Any?, completion: Any?): Any? {
    val unit = Result.success<Any?>(Unit)
    return when (classId) {
      0 -> (create(value as WebViewTab, completion as Continuation<*>) as FillOutcome).invokeSuspend(unit)
      1 -> (create(value as SharingCommand, completion as Continuation<*>) as FillOutcome).invokeSuspend(unit)
      else -> (create(value as CoroutineScope, completion as Continuation<*>) as FillOutcome).invokeSuspend(unit)
    }
  }

  // Each suspend call resumes this lambda when done; COROUTINE_SUSPENDED means it has not finished yet.
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    val unit = Unit
    val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
    when (classId) {
      0 -> {
        val tab = arg as WebViewTab?
        return when (label) {
          0 -> {
            result.getOrThrow()
            val frame = this.frame as String
            val origin = BwCrypto.origin(url as String)
            val values = this.values as List<*>
            // The tab is already held in the local, so the field is cleared before suspending.
            arg = null
            // Set before the call, so that when main finishes, the resumption reaches step 1 and
            // only checks the result.
            label = 1
            WebViewTab.main(WriterChange1(tab!!, frame, origin, values, null, 1), this)
          }
          1 -> result.getOrThrow()
          else -> {
            `Camera2Config$Companion$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
            null
          }
        }
      }
      1 -> {
        val impl = url as StateFlowImpl<Any?>
        val command = arg as SharingCommand?
        when (label) {
          0 -> {
            result.getOrThrow()
            // The ordinals follow SharingCommand: 0 is START, 1 is STOP and 2 is
            // STOP_AND_RESET_REPLAY_CACHE.
            when (command!!.ordinal) {
              0 -> {
                val flow = frame as Flow<Any?>
                arg = null
                label = 1
                // Collects upstream into the state flow. Body 2 runs this body through
                // collectLatest, so a later command cancels the collection, which is why STOP just
                // returns.
                return if (suspend { flow.collect(impl) }.startCoroutineUninterceptedOrReturn(this) === suspended) {
                  suspended
                } else {
                  unit
                }
              }
              1 -> return unit
              2 -> {
                // values holds the initial value passed from body 2. NO_VALUE means none was
                // given, so a reset has nothing to restore.
                if (values === NO_VALUE) {
                  throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                }
                impl.value = values
                return unit
              }
            }
            // Reached only for an ordinal outside 0 to 2.
            `Camera2Config$Companion$$ExternalSyntheticLambda1`.`m$2`()
          }
          1 -> {
            result.getOrThrow()
            return unit
          }
          else -> `Camera2Config$Companion$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
        }
        return null
      }
      else -> {
        val flow = url as Flow<Any?>
        val impl = values as StateFlowImpl<Any?>
        when (label) {
          0 -> {
            result.getOrThrow()
            val started = frame as SharingStarted
            // Eagerly starts collecting at once, and label 1 marks that collection as the final
            // step.
            if (started === SharingStarted.Eagerly) {
              label = 1
              return if (suspend { flow.collect(impl) }.startCoroutineUninterceptedOrReturn(this) === suspended) {
                suspended
              } else {
                unit
              }
            }
            if (started !== SharingStarted.Lazily) {
              // Any other strategy derives commands from the subscription count.
              // distinctUntilChanged drops repeats, so collectLatest does not restart collection
              // for two STARTs in a row.
              val commands = started.command(impl.subscriptionCount).distinctUntilChanged()
              val onCommand = FillOutcome(flow, impl, arg, null, 1)
              label = 4
              return if (suspend { commands.collectLatest(onCommand as suspend (SharingCommand) -> Unit) }
                  .startCoroutineUninterceptedOrReturn(this) === suspended) {
                suspended
              } else {
                unit
              }
            }
            // Lazily waits for the first subscription count that the predicate accepts. If first
            // returns without suspending, control falls out of the when to the collection below.
            val subscriptionCount = impl.subscriptionCount
            val predicate = `FlowKt__ShareKt$launchSharing$1$1`(2, null)
            label = 2
            if (suspend { subscriptionCount.first(predicate as suspend (Int) -> Boolean) }
                .startCoroutineUninterceptedOrReturn(this) === suspended) {
              return suspended
            }
          }
          // Each of these labels follows a collection that has ended, so the body ends too.
          1, 3, 4 -> {
            result.getOrThrow()
            return unit
          }
          // Resuming after the wait continues to the collection, so Lazily steps through labels 0,
          // 2 and then 3.
          2 -> result.getOrThrow()
          else -> {
            `Camera2Config$Companion$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
            return null
          }
        }
        label = 3
        return if (suspend { flow.collect(impl) }.startCoroutineUninterceptedOrReturn(this) !== suspended) {
          unit
        } else {
          suspended
        }
      }
    }
  }
}
