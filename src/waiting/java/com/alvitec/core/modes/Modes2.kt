/*
 * Holds many small suspend bodies in one continuation class, with classId choosing which body
 * runs. The bodies cover collecting a flow, draining a channel, polling with delays, calling into
 * a WebViewTab on the main thread, executing an HTTP request and copying bytes. invoke asks create
 * for a fresh instance that carries the captured values in owner and online, then starts
 * invokeSuspend with a successful Unit. Inside invokeSuspend, label tells a first entry (0) from a
 * resume after suspension (1 or 2). The step helper starts each suspending block with this
 * instance as its completion, so a suspended block later re-enters invokeSuspend with its result.
 */
package com.alvitec.core.modes

import com.alvitec.app.Stores
import com.alvitec.app.Wiring
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.playMedia
import com.alvitec.app.browser.quiet
import com.alvitec.app.browser.submit
import com.alvitec.app.system.AppCommands
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.vault.provider.AlviTecAutofill
import com.alvitec.core.agents.Needs
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.BrowserTools
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.SourceText
import com.alvitec.core.shell.Over
import com.alvitec.core.system.LowTokenChoice
import com.alvitec.core.system.Qa
import com.alvitec.core.system.QaTimeline
import com.alvitec.core.vault.Codes
import com.alvitec.core.vault.FillResult
import com.alvitec.core.vault.SignInPage
import com.alvitec.core.voice.Hearing
import com.alvitec.core.voice.Voice
import io.ktor.client.engine.okhttp.OkHttpEngine
import io.ktor.client.statement.HttpResponse
import io.ktor.http.URLParserException
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.RawSourceChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.EOFException
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.RealBufferedSink

/** Several suspend lambdas sharing one class; [classId] picks the body that runs. */
class Modes2 : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Picks the branch in invokeSuspend, create and invoke; any value above 20 falls to the final
     * branch, and create always rebuilds such instances with 21.
     */
    val classId: Int
    /**
     * Captured value fixed at construction and cast to a different type in each branch, for
     * example Modes, Wiring, Hearing or a FlowCollector.
     */
    val owner: Any?
    var label: Int = 0
    /**
     * Mutable slot that holds either a captured value or the argument given to invoke; branches 9
     * and 13 later reuse it to keep their ChannelIterator across suspensions, and several branches
     * set it to null once it is no longer needed.
     */
    var online: Any? = null

    // For classId 18, label carries the number of bytes to wait for.
    constructor(channel: RawSourceChannel, min: Int, completion: Continuation<Any?>?) : super(2, completion) {
        classId = 18
        owner = channel
        // For branch 18, label is not a resume state: it stays at min for the whole run, and
        // create copies it into the next instance so the byte target survives.
        label = min
    }

    /**
     * Used by branches that capture two values up front; online receives the first one.
     */
    constructor(online: Any?, owner: Any?, completion: Continuation<Any?>?, classId: Int) : super(2, completion) {
        this.classId = classId
        this.online = online
        this.owner = owner
    }

    /**
     * Used by branches that capture one value and get the other through invoke, which create then
     * stores into online.
     */
    constructor(owner: Any?, completion: Continuation<Any?>?, classId: Int) : super(2, completion) {
        this.classId = classId
        this.owner = owner
    }

    /**
     * Each branch follows the same pattern on first entry. It calls result.getOrThrow so that a
     * failure handed in is rethrown, and it sets label before calling step so that a later resume
     * lands in the right arm. It then either returns COROUTINE_SUSPENDED or falls through at once
     * with the block's value. Any label a branch does not expect throws IllegalStateException.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        var value: Any? = null
        when (classId) {
            0 -> {
                val flow = online as StateFlow<Boolean>

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Seeding before with the current value stops the first collected
                        // emission, which is that same current value, from calling onlineChanged.
                        // Only real transitions are reported: with the value at false and
                        // emissions false, true, true, onlineChanged(true) runs exactly once.
                        var before = flow.value
                        val modes = owner as Modes

                        label = 1
                        if (step {
                                flow.collect { now ->
                                    if (now != before) modes.onlineChanged(now)
                                    before = now
                                }
                            } === suspended
                        ) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // StateFlow collection never completes normally, so this point exists only to
                // satisfy the types; cancellation leaves as an exception instead.
                throw KotlinNothingValueException()
            }

            1 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Waits for the first emission of the received collection that contains
                        // key and returns that whole emission, not the key.
                        val received = (online as AlviTecAutofill).wiring.codes.received
                        val key = owner as String
                        label = 1
                        value = step { received.first { key in it } }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return value
            }

            2 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val over = online as Over
                        // A missing tab id ends this branch with null without suspending or
                        // reading anything.
                        val id: String = over.tab ?: return null
                        val reader = (owner as Wiring).written.reader

                        // The Over argument is dropped before suspending because only its tab id
                        // is used afterwards.
                        online = null
                        label = 1
                        value = step { reader.text(id) }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // The reader's result is returned as a nullable SourceText, so a null from
                // reader.text passes straight through.
                return value as SourceText?
            }

            3 -> {
                val key = owner as String
                val needs = online as Needs

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val answers = needs.answers
                        label = 1
                        // The emitted answers value serves only as a signal that key has arrived;
                        // the answer itself is read afterwards through needs.q.need(key).
                        if (step { answers.first { key in it } } === suspended) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return needs.q.need(key).executeAsOne().answer
            }

            4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val tab = online as Tab
                        label = 1
                        val timeline = Qa.timeline
                        // Timeline recording happens only while the timeline is on; the tab id is
                        // always recorded, and private tabs are flagged as well.
                        if (timeline.on) {
                            val map = LinkedHashMap<String, JsonElement>()
                            map.put("tab", JsonPrimitive(tab.id))
                            if (tab.private) {
                                map.put("private", JsonPrimitive(true))
                            }
                            timeline.record("page.media.play", JsonObject(map), false)
                        }
                        val live = tab.env.live(tab)
                        // playMedia runs on the main thread through WebViewTab.main; its Boolean
                        // result tells whether anything started playing.
                        value = step { WebViewTab.main { live.playMedia() } }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // When nothing played, the user is told how to start playback by hand; success
                // says nothing.
                if (!(value as Boolean)) {
                    ((owner as Stores).readyAsyncCalls as AppCommands).say("Nothing paused to play on this page · tap its play button")
                }

                return Unit
            }

            5 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val tab = online as Tab
                        val dir = owner as String
                        // Only "up" and "top" scroll upward, and only "top" and "bottom" jump to
                        // an edge. For example, "bottom" gives down=true and edge=true, "up" gives
                        // down=false and edge=false, and any unknown string scrolls down by one
                        // step.
                        val down = !(dir == "up" || dir == "top")
                        val edge = dir == "top" || dir == "bottom"
                        label = 1

                        val timeline = Qa.timeline
                        if (timeline.on) {
                            val map = LinkedHashMap<String, JsonElement>()
                            map.put("tab", JsonPrimitive(tab.id))
                            // For private tabs, the record carries only the private flag and
                            // leaves out the scroll direction and edge values.
                            if (tab.private) {
                                map.put("private", JsonPrimitive(true))
                            } else {
                                map.put("down", JsonPrimitive(down))
                                map.put("edge", JsonPrimitive(edge))
                            }
                            timeline.record("page.scroll", JsonObject(map), false)
                        }

                        val live = tab.env.live(tab)
                        if (step { WebViewTab.main { live.bridge.scroll(down, edge) } } === suspended) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }

            6 -> {
                val tools = owner as BrowserTools

                when (label) {
                    // Label 2 is the resume after the 150 ms delay, and it shares this arm so the
                    // quiet time is read again before the loop test.
                    0, 2 -> {
                        result.getOrThrow()
                        val tab = online as WebViewTab
                        label = 1
                        value = step { WebViewTab.main { tab.quiet() } }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // Polls every 150 ms until the tab's quiet time reaches tools.quiet. For example,
                // with a 500 ms quiet target and readings of 200, 350 and 600, the branch delays
                // twice and then returns.
                while ((value as Number).toLong() < tools.quiet.inWholeMilliseconds) {
                    label = 2
                    if (step { delay(150L) } === suspended) {
                        return suspended
                    }
                    val tab = online as WebViewTab
                    label = 1
                    value = step { WebViewTab.main { tab.quiet() } }
                    if (value === suspended) {
                        return suspended
                    }
                }

                return Unit
            }

            7 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val events = (online as WebViewTab).events
                        val tab = owner as Tab
                        label = 1
                        // Every event from the WebViewTab flow is passed to tab.onEvent for as
                        // long as the collection runs; label 1 handles the resume once the flow
                        // ends.
                        step { events.collect(tab::onEvent) }
                        return suspended
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            8 -> {
                val modes = owner as Modes
                val choice = online as LowTokenChoice?

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        if (choice != null) {
                            // wait is how long remains until the choice expires. For example,
                            // until = now + 60000 gives a 60 s delay, and a time already past
                            // gives a non-positive delay, which returns at once. A null choice
                            // does nothing at all.
                            val wait = choice.until - modes.clock.now()
                            online = null
                            label = 1
                            if (step { delay(wait) } === suspended) {
                                return suspended
                            }

                            // Reached when the delay finishes without suspending; it clears the
                            // stored low_token setting and the current choice, exactly as the
                            // resume arm does.
                            modes.settings.put("low_token", null)
                            modes.choice.value = null
                        }
                    }

                    1 -> {
                        result.getOrThrow()
                        modes.settings.put("low_token", null)
                        modes.choice.value = null
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }

            9 -> {
                val timeline = owner as QaTimeline
                val queue = timeline.queue
                val iterator: ChannelIterator<*>

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The queue is trimmed once, before draining starts. After that, every
                        // inbox item is handled in order until the channel closes, which is when
                        // hasNext gives false.
                        queue.trim()
                        iterator = timeline.inbox.iterator()
                        online = iterator
                        label = 1
                        value = step { iterator.hasNext() }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> {
                        // On resume, local variables are gone, so the iterator is taken back from
                        // online, where it was kept before suspending.
                        iterator = online as ChannelIterator<*>
                        value = result.getOrThrow()
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                while (value as Boolean) {
                    val item = iterator.next() as QaTimeline.Item
                    // An Event is stored as its text line; Clear is handled by deleting from the
                    // event table; any other item type ends the loop with
                    // NoWhenBranchMatchedException.
                    if (item is QaTimeline.Item.Event) {
                        timeline.store(item.line())
                    } else {
                        if (item != QaTimeline.Item.Clear) {
                            throw NoWhenBranchMatchedException()
                        }
                        queue.db.delete("event", null, null)
                    }
                    online = iterator
                    label = 1
                    value = step { iterator.hasNext() }
                    if (value === suspended) {
                        return suspended
                    }
                }

                return Unit
            }

            10 -> {
                val predicate = owner as (Any?) -> Boolean

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val list = (online as Codes).list
                        label = 1
                        // Waits for the first list emission in which some item matches predicate.
                        // The matching item is then found again by walking that same list.
                        value = step { list.first { items -> (items as Iterable<*>).any { predicate(it) } } }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                for (item in value as Iterable<*>) {
                    if (predicate(item)) {
                        return item
                    }
                }

                // Reached only if predicate rejects every item on this second pass after accepting
                // one in the wait above.
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            11 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val tab = online as WebViewTab
                        val done = owner as FillResult.Done
                        val frame = done.frame
                        // The last entry of done.fields names the field to submit in done.frame;
                        // an empty fields list makes last() throw NoSuchElementException before
                        // anything is submitted.
                        val field = (done.fields.last() as Number).toInt()
                        online = null
                        label = 1
                        value = step { WebViewTab.main { tab.submit(frame, field) } }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return value
            }

            12 -> {
                when (label) {
                    // A first entry goes straight into the retry loop below; label 1 resumes with
                    // an identifierStep result, and label 2 resumes after a delay.
                    0 -> result.getOrThrow()
                    1 -> {
                        value = result.getOrThrow()
                        if (value as Boolean) {
                            return true
                        }
                        label = 2
                        if (step { delay(300L) } === suspended) {
                            return suspended
                        }
                    }

                    2 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                while (true) {
                    val tab = online as Tab
                    val page = owner as SignInPage
                    label = 1
                    // A tab that already asks for Login counts as success without calling
                    // identifierStep. Otherwise identifierStep is retried every 300 ms until it
                    // gives true. For example, false and then true means one 300 ms delay. This
                    // branch only ever returns true.
                    value = if (!tab.state.value.asks.contains(Ask.Login)) {
                        step { page.identifierStep(tab) }
                    } else {
                        true
                    }
                    if (value === suspended) {
                        return suspended
                    }
                    if (value as Boolean) {
                        return true
                    }
                    label = 2
                    if (step { delay(300L) } === suspended) {
                        return suspended
                    }
                }
            }

            13 -> {
                val hearing = owner as Hearing
                val iterator: ChannelIterator<*>

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Takes thoughts from the channel one at a time: judge must finish before
                        // hasNext is asked again, so judgements never overlap. Label 2 resumes
                        // after judge, and label 1 resumes after hasNext.
                        iterator = hearing.thoughts.iterator()
                        online = iterator
                        label = 1
                        value = step { iterator.hasNext() }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> {
                        iterator = online as ChannelIterator<*>
                        value = result.getOrThrow()
                    }

                    2 -> {
                        iterator = online as ChannelIterator<*>
                        result.getOrThrow()
                        online = iterator
                        label = 1
                        value = step { iterator.hasNext() }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                while (true) {
                    // A false from hasNext means the channel is closed and drained, which ends the
                    // branch.
                    if (!(value as Boolean)) {
                        return Unit
                    }
                    val thought = iterator.next() as String
                    online = iterator
                    label = 2
                    if (step { hearing.judge(thought) } === suspended) {
                        return suspended
                    }
                    online = iterator
                    label = 1
                    value = step { iterator.hasNext() }
                    if (value === suspended) {
                        return suspended
                    }
                }
            }

            14 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // distinctUntilChanged keeps consecutive equal values away from onChange.
                        // For example, the sequence a, a, b, a calls onChange with a, b and a.
                        val flow = (online as Flow<*>).distinctUntilChanged()
                        val voice = owner as Voice
                        label = 1
                        if (step { flow.collect { voice.onChange(it) } } === suspended) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }

            15 -> {
                val engine = online as OkHttpEngine

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val job = engine.coroutineContext[Job]
                        // An engine with no Job, or with a Job that is no longer active, is
                        // treated as a closed client, and the request is refused before anything
                        // executes.
                        if (job == null || !job.isActive) {
                            throw URLParserException("Client already closed", 2)
                        }
                        val pictures = owner as PagePictures
                        label = 1
                        value = step { engine.execute(pictures) }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return value
            }

            16 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val reader = online as ByteReadChannel
                        val sink = owner as RealBufferedSink
                        val dst = sink.outputStream()
                        label = 1
                        // Copies everything from reader into the sink's output stream, using
                        // Long.MAX_VALUE as the byte limit, and returns copyTo's result.
                        value = step { reader.copyTo(dst, Long.MAX_VALUE) }
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return value
            }

            17 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val func = online as Function2<Any?, Any?, Any?>
                        val response = owner as HttpResponse
                        label = 1
                        // Unlike the other branches, func is called directly with this instance as
                        // its continuation, so its result or its suspension passes straight
                        // through.
                        value = func.invoke(response, this)
                        if (value === suspended) {
                            return suspended
                        }
                    }

                    1 -> value = result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return value
            }

            18 -> {
                val channel = owner as RawSourceChannel
                // Reads into the channel's buffer until it holds at least label bytes or the
                // source reports end of input with -1. For example, with a target of 8 and reads
                // of 5 and then 4, the buffer holds 9 bytes and the loop stops. Cancellation is
                // checked before each read.
                val buffer = channel.buffer
                val scope = online as CoroutineScope
                result.getOrThrow()
                var bytes = 0L

                while (buffer.size < label && bytes >= 0L) {
                    scope.coroutineContext.ensureActive()
                    // bytes is preset to -1 so that an EOFException leaves it marking end of
                    // input, which also ends the loop.
                    bytes = -1L
                    try {
                        bytes = channel.source.readAtMostTo(buffer, Long.MAX_VALUE)
                    } catch (eof: EOFException) {
                        // end of input: bytes stays -1
                    } catch (cause: IOException) {
                        // An IOException is replaced by the channel's recorded close cause when
                        // one exists.
                        throw channel.closedCause ?: cause
                    }
                }

                // At end of input the channel is closed normally, and any close cause it recorded
                // is then thrown to the caller.
                if (bytes == -1L) {
                    channel.closeNormally()
                    val closedCause = channel.closedCause
                    if (closedCause != null) {
                        throw closedCause
                    }
                }

                return Unit
            }

            19 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = online as ProducerScope<Any?>
                        val flow = owner as ChannelFlow<Any?>
                        // The ProducerScope is dropped from online after being read into a local,
                        // before collection starts.
                        online = null
                        label = 1
                        if (step { flow.collectTo(scope) } === suspended) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }

            20 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val collector = online as FlowCollector<Any?>
                        val operator = owner as ChannelFlowOperator<Any?, Any?>
                        online = null
                        label = 1
                        // The collector is handed to the operator's flowCollect; online is cleared
                        // first so that the instance does not keep the collector.
                        if (step { operator.flowCollect(collector) } === suspended) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }

            else -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Emits the one captured item to the collector; online is cleared so that
                        // the item is not held while emit suspends.
                        val item = online
                        val collector = owner as FlowCollector<Any?>
                        online = null
                        label = 1
                        if (step { collector.emit(item) } === suspended) {
                            return suspended
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }
        }
    }

    /**
     * Builds a fresh instance for each run, copying the captured values. For branches 2, 8, 11 and
     * 18 to 21, the invoke argument is stored into online. The other branches ignore value, which
     * is the coroutine scope. Branch 18 passes label along so that the byte target carries over.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val next = completion as Continuation<Any?>
        val lambda = when (classId) {
            0 -> Modes2(online as StateFlow<*>, owner as Modes, next, 0)
            1 -> Modes2(online as AlviTecAutofill, owner as String, next, 1)
            2 -> Modes2(owner as Wiring, next, 2).also { it.online = value }
            3 -> Modes2(online as Needs, owner as String, next, 3)
            4 -> Modes2(online as Tab, owner as Stores, next, 4)
            5 -> Modes2(online as Tab, owner as String, next, 5)
            6 -> Modes2(online as WebViewTab, owner as BrowserTools, next, 6)
            7 -> Modes2(online as WebViewTab, owner as Tab, next, 7)
            8 -> Modes2(owner as Modes, next, 8).also { it.online = value }
            9 -> Modes2(owner as QaTimeline, next, 9)
            10 -> Modes2(online as Codes, owner as (Any?) -> Boolean, next, 10)
            11 -> Modes2(owner as FillResult.Done, next, 11).also { it.online = value }
            12 -> Modes2(online as Tab, owner as SignInPage, next, 12)
            13 -> Modes2(owner as Hearing, next, 13)
            14 -> Modes2(online as Flow<*>, owner as Voice, next, 14)
            15 -> Modes2(online as OkHttpEngine, owner as PagePictures, next, 15)
            16 -> Modes2(online as ByteReadChannel, owner as RealBufferedSink, next, 16)
            17 -> Modes2(online as Function2<*, *, *>, owner as HttpResponse, next, 17)
            18 -> Modes2(owner as RawSourceChannel, label, next).also { it.online = value }
            19 -> Modes2(owner as ChannelFlow<*>, next, 19).also { it.online = value }
            20 -> Modes2(owner as ChannelFlowOperator<*, *>, next, 20).also { it.online = value }
            else -> Modes2(owner as FlowCollector<*>, next, 21).also { it.online = value }
        }
        return lambda as Continuation<Unit>
    }

    /**
     * Each call makes a new instance through create and starts it with a successful Unit,
     * returning either its result or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val completion = p2 as Continuation<*>
        return when (classId) {
            0 -> {
                (create(p1 as CoroutineScope, completion) as Modes2).invokeSuspend(Result.success(unit))
                // Branch 0 never finishes normally, so the caller is always told it suspended.
                COROUTINE_SUSPENDED
            }

            1, 3, 4, 5, 6, 7, 9, 10, 12, 13, 14, 15, 16, 17 ->
                (create(p1 as CoroutineScope, completion) as Modes2).invokeSuspend(Result.success(unit))

            2 -> (create(p1 as Over, completion) as Modes2).invokeSuspend(Result.success(unit))
            8 -> (create(p1 as LowTokenChoice?, completion) as Modes2).invokeSuspend(Result.success(unit))
            11 -> (create(p1 as WebViewTab, completion) as Modes2).invokeSuspend(Result.success(unit))

            18 -> {
                (create(p1 as CoroutineScope, completion) as Modes2).invokeSuspend(Result.success(unit))
                // Branch 18 always reports Unit here, even if invokeSuspend suspended.
                unit
            }

            19 -> (create(p1 as ProducerScope<*>, completion) as Modes2).invokeSuspend(Result.success(unit))
            20 -> (create(p1 as FlowCollector<*>, completion) as Modes2).invokeSuspend(Result.success(unit))
            else -> (create(p1, completion) as Modes2).invokeSuspend(Result.success(unit))
        }
    }
}

/** Runs [block] with this continuation as its completion; returns COROUTINE_SUSPENDED when it suspends. */
private fun Continuation<Any?>.step(block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(this)
