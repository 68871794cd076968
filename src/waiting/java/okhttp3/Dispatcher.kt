/*
 * Dispatcher plays one of several unrelated roles, chosen by the constructor and recorded in
 * classId. Each role keeps its own objects in the four untyped fields. The roles are an HTTP call
 * queue run on a lazily built thread pool, a per-component animation spec, an emoji metadata
 * index, navigation-event input and handler registration, pointer dispatch to a view, ViewModel
 * lookup, timed work stops, a browser command list, a store of vault grants, and a persisted
 * after-import state. A method only works on an instance built for its role; on any other instance
 * its casts throw ClassCastException.
 */
package okhttp3

import android.graphics.Typeface
import android.os.Handler
import android.view.MotionEvent
import androidx.collection.ArraySet
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Animations
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInteropFilter
import androidx.compose.ui.input.pointer.toMotionEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.fragment.app.`Fragment$2`
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.attachHandleIfNeeded
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.navigationevent.NavigationEvent
import androidx.navigationevent.NavigationEventHandler
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.NavigationEventProcessor
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.OnBackInvokedDefaultInput
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import com.google.android.gms.signin.SignInOptions
import io.ktor.events.Events
import okhttp3.internal.connection.RealCall
import okio.Sink
import okio.Socket
import okio.Source
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Plays one of several roles, picked by [classId]; each role keeps its state in the four shared fields.
 */
class Dispatcher : VectorizedFiniteAnimationSpec<AnimationVector>, Socket {
  /**
   * In the HTTP role this holds the thread pool once executorService creates it. The other roles
   * keep their main collaborator here: browser, database, context, metadata list, Animations,
   * store, coordinates or handler owner.
   */
  @JvmField var executorServiceOrNull: Any? = null
  @JvmField var readyAsyncCalls: Any? = null
  @JvmField var runningAsyncCalls: Any? = null
  @JvmField var runningSyncCalls: Any? = null
  /**
   * Only toString reads this; for 13 it treats executorServiceOrNull as a java.net.Socket.
   */
  @JvmField var classId = 0

  /**
   * HTTP role: three empty deques (ready, running async, running sync); the executor stays null
   * until executorService first runs.
   */
  constructor() {
    classId = 0
    readyAsyncCalls = ArrayDeque<Nothing?>()
    runningAsyncCalls = ArrayDeque<Nothing?>()
    runningSyncCalls = ArrayDeque<Nothing?>()
  }

  /**
   * Sets only the id and leaves all four fields null, which the animation methods rely on to
   * allocate their vectors on first use.
   */
  constructor(classId: Int) {
    this.classId = classId
  }

  /**
   * Emoji metadata role: for every metadata entry it records the entry's id as UTF-16 chars and
   * files the entry in a trie rooted at runningAsyncCalls.
   */
  constructor(typeface: Typeface, metadataList: MetadataList) {
    classId = 4
    runningSyncCalls = typeface
    executorServiceOrNull = metadataList
    runningAsyncCalls = MetadataRepo.Node(1024)
    // Length of the metadata list's vector at field offset 6.
    val listOffset = metadataList.__offset(6)
    // A zero vtable offset means the field is absent and gives length 0. Otherwise the field holds
    // a relative offset to the vector, whose first int is its length.
    val listLength = if (listOffset != 0) {
      val vectorPos = listOffset + metadataList.bb_pos
      val lengthPos = (metadataList.bb as ByteBuffer).getInt(vectorPos) + vectorPos
      (metadataList.bb as ByteBuffer).getInt(lengthPos)
    } else {
      0
    }
    // Two chars per entry because Character.toChars writes a surrogate pair for ids above U+FFFF.
    // Entry 3, for example, fills slots 6 and 7; an id in the basic plane fills slot 6 and leaves
    // slot 7 as zero.
    readyAsyncCalls = CharArray(listLength * 2)
    // The count is read the same way as listLength, so the loop covers exactly the slots just
    // allocated.
    val countOffset = metadataList.__offset(6)
    val count = if (countOffset != 0) {
      val vectorPos = countOffset + metadataList.bb_pos
      val lengthPos = (metadataList.bb as ByteBuffer).getInt(vectorPos) + vectorPos
      (metadataList.bb as ByteBuffer).getInt(lengthPos)
    } else {
      0
    }
    for (index in 0 until count) {
      // Each rasterizer points at this repo and an index, so getMetadataItem reads entry [index]
      // from the metadata list.
      val rasterizer = TypefaceEmojiRasterizer()
      rasterizer.mCache = 0
      rasterizer.mMetadataRepo = this
      rasterizer.mIndex = index
      val item = rasterizer.getMetadataItem()
      val idOffset = item.__offset(4)
      Character.toChars(
        if (idOffset != 0) (item.bb as ByteBuffer).getInt(idOffset + item.bb_pos) else 0,
        readyAsyncCalls as CharArray,
        index * 2,
      )
      // Length of the item's codepoints vector at field offset 16.
      val item1 = rasterizer.getMetadataItem()
      val codepointsOffset = item1.__offset(16)
      val codepointsLength = if (codepointsOffset != 0) {
        val vectorPos = codepointsOffset + item1.bb_pos
        val lengthPos = (item1.bb as ByteBuffer).getInt(vectorPos) + vectorPos
        (item1.bb as ByteBuffer).getInt(lengthPos)
      } else {
        0
      }
      // An entry with no codepoints throws IllegalArgumentException and aborts construction.
      require(codepointsLength > 0) { "invalid metadata codepoint length" }
      val root = runningAsyncCalls as MetadataRepo.Node
      val item2 = rasterizer.getMetadataItem()
      val endOffset = item2.__offset(16)
      val endLength = if (endOffset != 0) {
        val vectorPos = endOffset + item2.bb_pos
        val lengthPos = (item2.bb as ByteBuffer).getInt(vectorPos) + vectorPos
        (item2.bb as ByteBuffer).getInt(lengthPos)
      } else {
        0
      }
      // Passes the last codepoint index; an entry with 3 codepoints is put with the range 0 to 2.
      root.put(rasterizer, 0, endLength - 1)
    }
  }

  /**
   * Animation role: each component i of a vector is animated by animations.get(i).
   */
  constructor(animations: Animations) {
    classId = 1
    executorServiceOrNull = animations
  }

  /**
   * Delegates to the Animations constructor, with a DrawResult holding [spec] as its block as the
   * source of per-component specs.
   */
  constructor(spec: FloatAnimationSpec) : this(DrawResult(7, false).also { it.block = spec })

  /**
   * A handler already in this dispatcher's set is ignored. One bound to another dispatcher throws
   * IllegalArgumentException. A new one goes to the front of the default handlers, and the
   * processor then recomputes which handlers are enabled.
   */
  fun addHandler(handler: NavigationEventHandler) {
    if ((runningAsyncCalls as LinkedHashSet<NavigationEventHandler>).add(handler)) {
      val processor = readyAsyncCalls as NavigationEventProcessor
      require(handler.dispatcher == null) { "Handler '$handler' is already registered with a dispatcher" }
      processor.defaultHandlers.addFirst(handler)
      handler.dispatcher = this
      processor.refreshEnabledHandlers()
    }
  }

  /**
   * Every queue change happens under the lock; execution and failure callbacks run after it is
   * released. Passing a finished call that is not in its running deque throws
   * IllegalStateException.
   */
  fun promoteAndExecute(
    enqueuedCall: RealCall.AsyncCall? = null,
    finishedCall: RealCall? = null,
    finishedAsyncCall: RealCall.AsyncCall? = null,
  ) {
    // Read once before locking, so the whole pass takes the running or the shut-down path
    // consistently.
    val isShutdown = (executorService() as ThreadPoolExecutor).isShutdown
    val effects = synchronized(this) {
      if (finishedCall != null) {
        check((runningSyncCalls as ArrayDeque<RealCall>).remove(finishedCall)) { "Call wasn't in-flight!" }
      }
      if (finishedAsyncCall != null) {
        finishedAsyncCall.callsPerHost.decrementAndGet()
        check((runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>).remove(finishedAsyncCall)) { "Call wasn't in-flight!" }
      }
      // A new call takes the counter of any running or ready call to the same host, so all of them
      // count against one per-host limit. Web socket calls keep their own counter.
      if (enqueuedCall != null) {
        (readyAsyncCalls as ArrayDeque<RealCall.AsyncCall>).add(enqueuedCall)
        val call = enqueuedCall.call
        if (!call.forWebSocket) {
          val existingCall = findExistingCallWithHost((call.originalRequest.url as HttpUrl).host)
          if (existingCall != null) {
            enqueuedCall.callsPerHost = existingCall.callsPerHost
          }
        }
      }
      // The idle state is checked, but nothing is told of it.
      if ((finishedCall != null || finishedAsyncCall != null) &&
        (isShutdown || (runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>).isEmpty())
      ) {
        (runningSyncCalls as ArrayDeque<RealCall>).isEmpty()
      }
      if (!isShutdown) {
        val executableCalls = ArrayList<RealCall.AsyncCall>()
        // Ready calls are scanned in queue order. A call whose host already has 5 running stays
        // queued while later calls to other hosts may still start, but once 64 are running nothing
        // more is promoted.
        val i = (readyAsyncCalls as ArrayDeque<RealCall.AsyncCall>).iterator()
        while (i.hasNext()) {
          val asyncCall = i.next()
          // At most 64 running calls in all and 5 per host.
          if ((runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>).size >= 64) break
          if (asyncCall.callsPerHost.get() < 5) {
            i.remove()
            asyncCall.callsPerHost.incrementAndGet()
            executableCalls.add(asyncCall)
            (runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>).add(asyncCall)
          }
        }
        // Events only carries the chosen calls out of the synchronized block.
        Events().also { it.handlers = executableCalls }
      } else {
        // After shutdown every ready call is drained so that each one can be failed below.
        val list = (readyAsyncCalls as ArrayDeque<RealCall.AsyncCall>).toList()
        (readyAsyncCalls as ArrayDeque<RealCall.AsyncCall>).clear()
        Events().also { it.handlers = list }
      }
    }

    val calls = effects.handlers as List<RealCall.AsyncCall>
    for (i in 0 until calls.size) {
      val asyncCall = calls[i]
      // On shutdown each drained call is closed and failed with an InterruptedIOException that has
      // no cause.
      if (isShutdown) {
        val e = InterruptedIOException("executor rejected")
        e.initCause(null)
        val call = asyncCall.call
        call.noMoreExchanges(e)
        asyncCall.responseCallback.onFailure(call, e)
      } else {
        val executorService = executorService()
        val call = asyncCall.call
        // A call the pool accepts skips the finish step here. A rejected call is failed and then
        // finished, which removes it from the running deque and frees its host slot.
        try {
          try {
            (executorService as ThreadPoolExecutor).execute(asyncCall)
            continue
          } catch (e: RejectedExecutionException) {
            val ioe = InterruptedIOException("executor rejected")
            ioe.initCause(e)
            val rejectedCall = asyncCall.call
            rejectedCall.noMoreExchanges(ioe)
            asyncCall.responseCallback.onFailure(rejectedCall, ioe)
          }
        } catch (e: Throwable) {
          // Any other throwable still finishes the call before it propagates, so the running count
          // and host counter do not leak.
          call.client.dispatcher.promoteAndExecute(finishedAsyncCall = asyncCall)
          throw e
        }
        call.client.dispatcher.promoteAndExecute(finishedAsyncCall = asyncCall)
      }
    }
  }

  /**
   * Only priorities 0 and 1 are accepted; an input already added is ignored without a second
   * registration.
   */
  fun addInput(input: OnBackInvokedDefaultInput, priority: Int) {
    require(priority == 1 || priority == 0) { "Unsupported priority value: $priority" }
    if ((runningSyncCalls as LinkedHashSet<NavigationEventInput>).add(input)) {
      (readyAsyncCalls as NavigationEventProcessor).addInput(this, input, priority)
    }
  }

  /**
   * Builds a request from the optional scopes, package name, class name and sign-in options held
   * in the four fields.
   */
  fun build(): Request {
    val scopes = executorServiceOrNull as ArraySet<Any?>?
    val packageName = readyAsyncCalls as String?
    val className = runningAsyncCalls as String?
    val signInOptions = runningSyncCalls as SignInOptions?
    val request = Request(2)
    // Null scopes become an empty set; otherwise the request keeps an unmodifiable view of the
    // same ArraySet.
    val set: Set<Any?> = if (scopes == null) Collections.emptySet() else Collections.unmodifiableSet(scopes)
    request.url = set
    val map: Map<Any?, Any?> = Collections.emptyMap()
    request.method = packageName
    request.body = className
    // Falls back to SignInOptions.zaa when no options were set.
    request.tags = signInOptions ?: SignInOptions.zaa
    val allScopes = HashSet(set)
    val values = map.values.iterator()
    if (!values.hasNext()) {
      // headers gets an unmodifiable copy of the scopes, so later changes to the ArraySet do not
      // reach it.
      request.headers = Collections.unmodifiableSet(allScopes)
      return request
    }
    values.next()!!
    throw IllegalStateException()
  }

  /**
   * Removes the timeout under the same lock that track uses, then unposts it outside the lock. An
   * unknown token does nothing.
   */
  fun cancel(token: StartStopToken) {
    val runnable = synchronized(runningAsyncCalls!!) {
      (runningSyncCalls as LinkedHashMap<StartStopToken, Runnable>).remove(token)
    }
    if (runnable != null) {
      ((executorServiceOrNull as `Fragment$2`).`this$0` as Handler).removeCallbacks(runnable)
    }
  }

  /**
   * Starts a back gesture only when none is in progress (direction 0). The direction becomes -1
   * and the input is recorded even when no handler is enabled.
   */
  fun dispatchOnStarted(inProgressInput: NavigationEventInput, latestEvent: NavigationEvent?) {
    val processor = readyAsyncCalls as NavigationEventProcessor
    if (processor.inProgressDirection == 0) {
      val handler = processor.resolveEnabledHandler(-1)
      processor.inProgressHandler = handler
      processor.inProgressDirection = -1
      processor.inProgressInput = inProgressInput
      // Without an event, the handler is not told and the transition state is left unchanged.
      if (latestEvent != null) {
        handler?.onBackStarted(latestEvent)
        val progress = NavigationEventTransitionState.InProgress()
        progress.latestEvent = latestEvent
        processor._transitionState.value = progress
      }
    }
  }

  /**
   * Any change already consumed ends dispatch through stopDispatching. Otherwise the event goes to
   * the view as motion events.
   */
  fun dispatchToView(event: PointerEvent, consume: Boolean) {
    val filter = runningSyncCalls as PointerInteropFilter
    val changes = event.changes
    for (i in 0 until changes.size) {
      if (changes[i].isConsumed) {
        stopDispatching(event)
        return
      }
    }
    // Throws IllegalStateException if the coordinates were never set.
    val coordinates = executorServiceOrNull as LayoutCoordinates? ?: error("layoutCoordinates not set")
    toMotionEventScope(event, coordinates.localToRoot(Offset.Zero), { motionEvent ->
      if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
        readyAsyncCalls = if (filter.onTouchEvent(motionEvent)) {
          PointerInteropFilter.DispatchToViewState.Dispatching
        } else {
          PointerInteropFilter.DispatchToViewState.NotDispatching
        }
      } else {
        filter.onTouchEvent(motionEvent)
      }
    }, false)
    // While the view has the gesture, its changes are consumed when [consume] is set, and zzc is
    // set to the opposite of the filter's disallowIntercept.
    if (readyAsyncCalls == PointerInteropFilter.DispatchToViewState.Dispatching) {
      if (consume) {
        for (i in 0 until changes.size) {
          changes[i].consume()
        }
      }
      val internalPointerEvent = event.internalPointerEvent
      if (internalPointerEvent != null) {
        internalPointerEvent.zzc = !filter.disallowIntercept
      }
    }
  }

  /**
   * Synchronized so that concurrent callers never build two pools.
   */
  @Synchronized
  fun executorService(): ExecutorService {
    if (executorServiceOrNull == null) {
      // With no core threads and a SynchronousQueue, each task takes an idle thread or starts a
      // new one, with no upper bound. Idle threads end after 60 seconds.
      val executor = ThreadPoolExecutor(
        0,
        Integer.MAX_VALUE,
        60 /* keep-alive for 60 seconds */,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { runnable ->
          Thread(runnable, "$okHttpName Dispatcher").apply {
            // Non-daemon threads keep the JVM alive while calls run.
            isDaemon = false
          }
        },
      )

      executorServiceOrNull = executor
    }
    return executorServiceOrNull as ThreadPoolExecutor
  }

  /**
   * Returns a running or ready call to [host], or null if there is none.
   */
  fun findExistingCallWithHost(host: String): RealCall.AsyncCall? {
    for (existingCall in runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>) {
      if ((existingCall.call.originalRequest.url as HttpUrl).host == host) return existingCall
    }
    for (existingCall in readyAsyncCalls as ArrayDeque<RealCall.AsyncCall>) {
      if ((existingCall.call.originalRequest.url as HttpUrl).host == host) return existingCall
    }
    return null
  }

  override fun getDurationNanos(
    initialValue: AnimationVector,
    targetValue: AnimationVector,
    initialVelocity: AnimationVector,
  ): Long {
    // The spec lasts as long as its slowest component; durations of 100 ms and 300 ms give 300 ms.
    // A vector of size 0 gives 0.
    var maxDuration = 0L
    for (i in 0 until initialValue.size) {
      maxDuration = Math.max(
        maxDuration,
        (executorServiceOrNull as Animations).get(i)
          .getDurationNanos(initialValue.get(i), targetValue.get(i), initialVelocity.get(i)),
      )
    }
    return maxDuration
  }

  override fun getEndVelocity(
    initialValue: AnimationVector,
    targetValue: AnimationVector,
    initialVelocity: AnimationVector,
  ): AnimationVector {
    // The result vector is created once and refilled on every call, so a caller that keeps a
    // result must copy it before calling again.
    if (runningSyncCalls == null) {
      runningSyncCalls = initialVelocity.newVector()
    }
    val endVelocityVector = runningSyncCalls as AnimationVector
    for (i in 0 until endVelocityVector.size) {
      endVelocityVector.set(
        (executorServiceOrNull as Animations).get(i)
          .getEndVelocity(initialValue.get(i), targetValue.get(i), initialVelocity.get(i)),
        i,
      )
    }
    return endVelocityVector
  }

  /**
   * Read as a Sink from runningSyncCalls.
   */
  override val sink: Sink
    get() = runningSyncCalls as Sink

  /**
   * Read as a Source from runningAsyncCalls.
   */
  override val source: Source
    get() = runningAsyncCalls as Source

  override fun getValueFromNanos(
    playTimeNanos: Long,
    initialValue: AnimationVector,
    targetValue: AnimationVector,
    initialVelocity: AnimationVector,
  ): AnimationVector {
    // The value has its own cached vector, separate from the velocity vectors, so calls for one
    // never overwrite results of the other.
    if (readyAsyncCalls == null) {
      readyAsyncCalls = initialValue.newVector()
    }
    val valueVector = readyAsyncCalls as AnimationVector
    for (i in 0 until valueVector.size) {
      valueVector.set(
        (executorServiceOrNull as Animations).get(i)
          .getValueFromNanos(playTimeNanos, initialValue.get(i), targetValue.get(i), initialVelocity.get(i)),
        i,
      )
    }
    return valueVector
  }

  override fun getVelocityFromNanos(
    playTimeNanos: Long,
    initialValue: AnimationVector,
    targetValue: AnimationVector,
    initialVelocity: AnimationVector,
  ): AnimationVector {
    // Velocity has its own cached vector, created on first use and overwritten on every later
    // call.
    if (runningAsyncCalls == null) {
      runningAsyncCalls = initialVelocity.newVector()
    }
    val velocityVector = runningAsyncCalls as AnimationVector
    for (i in 0 until velocityVector.size) {
      velocityVector.set(
        (executorServiceOrNull as Animations).get(i)
          .getVelocityFromNanos(playTimeNanos, initialValue.get(i), targetValue.get(i), initialVelocity.get(i)),
        i,
      )
    }
    return velocityVector
  }

  /**
   * Lookup and creation run under the lock held in runningSyncCalls, so two callers with one key
   * end up with one model.
   */
  fun <T : ViewModel> getViewModel(key: String, modelClass: KClass<T>): T {
    synchronized(runningSyncCalls!!) {
      val store = executorServiceOrNull as ViewModelStore
      var model = (store.map as LinkedHashMap<String, ViewModel>)[key]
      // A stored model of the right class is reused. If the factory is a
      // SavedStateViewModelFactory with a lifecycle, the model's saved-state handle is attached. A
      // missing or differently typed model is created anew.
      if (modelClass.isInstance(model)) {
        val factory = readyAsyncCalls as ViewModelProvider.Factory
        if (factory is SavedStateViewModelFactory) {
          val lifecycle = factory.lifecycle
          if (lifecycle != null) {
            attachHandleIfNeeded(model!!, factory.savedStateRegistry!!, lifecycle)
          }
        }
      } else {
        // The extras are copied before the key is added, so the shared base extras stay unchanged.
        val extras = MutableCreationExtras(runningAsyncCalls as CreationExtras)
        extras.extras.put(ViewModelStore.VIEW_MODEL_KEY, key)
        val factory = readyAsyncCalls as ViewModelProvider.Factory
        // Tries the KClass overload of create, then the Class overload with extras, then the one
        // without, each time a factory lacks the newer method.
        model = try {
          factory.create(modelClass, extras)
        } catch (e: AbstractMethodError) {
          try {
            factory.create(modelClass.java, extras)
          } catch (e1: AbstractMethodError) {
            factory.create(modelClass.java)
          }
        }
        // A model displaced under the same key is cleared once it has been replaced.
        val previous = ((executorServiceOrNull as ViewModelStore).map as LinkedHashMap<String, ViewModel>).put(key, model)
        previous?.clear()
      }
      return model as T
    }
  }

  /**
   * An ongoing view gesture gets one last dispatch with the final flag set. The state always ends
   * as NotDispatching, so the next down event decides afresh.
   */
  fun stopDispatching(event: PointerEvent) {
    if (readyAsyncCalls == PointerInteropFilter.DispatchToViewState.Dispatching) {
      val coordinates = executorServiceOrNull as LayoutCoordinates? ?: error("layoutCoordinates not set")
      val filter = runningSyncCalls as PointerInteropFilter
      toMotionEventScope(event, coordinates.localToRoot(Offset.Zero), { motionEvent ->
        filter.onTouchEvent(motionEvent)
      }, true)
    }
    readyAsyncCalls = PointerInteropFilter.DispatchToViewState.NotDispatching
  }

  /**
   * Only role 13 has its own text, taken from the socket it wraps.
   */
  override fun toString(): String =
    when (classId) {
      13 -> {
        (executorServiceOrNull as java.net.Socket).toString()
      }
      else -> {
        super.toString()
      }
    }

  fun track(token: StartStopToken) {
    // The timeout stops the work for [token] through the WorkLauncher.
    val timeout = Runnable { (readyAsyncCalls as WorkLauncher).stopWork(token) }
    // The timeout is recorded before it is posted, so cancel can always find and unpost it.
    synchronized(runningAsyncCalls!!) {
      (runningSyncCalls as LinkedHashMap<StartStopToken, Runnable>).put(token, timeout)
    }
    // 90 minutes
    ((executorServiceOrNull as `Fragment$2`).`this$0` as Handler).postDelayed(timeout, 5400000L)
  }

  /**
   * Registers the input with priority -1; an input already in the set is not registered again.
   */
  fun addInput(input: NavigationEventInput) {
    if ((runningSyncCalls as LinkedHashSet<NavigationEventInput>).add(input)) {
      (readyAsyncCalls as NavigationEventProcessor).addInput(this, input, -1)
    }
  }
}
