/*
 * Keeps the browser's prompt state as StateFlows the attached activity observes: a site-permission
 * question, an open-in-app question, a pressed value and a short-lived notice. permission() shows
 * at most one Asking at a time, answers each prompt exactly once and then chains into android()
 * for the runtime permissions. fullscreen() puts a custom view over the host window and takes it
 * off again. Everything visible goes through host: with none attached, permission requests are
 * refused and fullscreen views are exited at once. Timers run on a main-looper Handler, keyed by
 * the prompt or flow object so each can be cancelled alone.
 */
package com.alvitec.app.browser

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alvitec.app.MainActivity
import com.alvitec.core.browser.LinkApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Prompts(val context: Context) {

    /** The activity showing prompts; null while none is attached. */
    @Volatile
    var host: MainActivity? = null

    /**
     * Read-only views like question are what observers collect; writes go through the mutable
     * flow.
     */
    val asking = MutableStateFlow<Asking?>(null)
    val question: StateFlow<Asking?> = asking.asStateFlow()

    /** Grants already allowed, keyed by profile, origin and sorted kinds. */
    val allowed = HashSet<String>()

    /**
     * Callbacks are posted with a token: the Asking for permission timeouts, the told flow for
     * notices. removeCallbacksAndMessages(token) then cancels only that timer.
     */
    val main = Handler(Looper.getMainLooper())

    val askingApp = MutableStateFlow<AppAsk?>(null)
    val appQuestion: StateFlow<AppAsk?> = askingApp.asStateFlow()

    val pressing = MutableStateFlow<PagePress?>(null)
    val pressed: StateFlow<PagePress?> = pressing.asStateFlow()

    val told = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = told.asStateFlow()

    /**
     * tab ties the question to its tab so dropApp() clears it only for that tab.
     */
    class AppAsk(
        val tab: String,
        val app: LinkApp,
        val open: () -> Unit,
        val stay: () -> Unit,
    )

    class Asking(
        val origin: String,
        val kinds: List<SiteAccess>,
        val allow: () -> Unit,
        val decline: () -> Unit,
        val isPrivate: Boolean,
    )

    /** Requests the Android permissions behind [kinds] that aren't granted yet. */
    fun android(activity: MainActivity, kinds: List<SiteAccess>, permissionsAnswer: (Boolean) -> Unit) {
        val requested = ArrayList<String>()
        for (access in kinds) {
            requested.addAll(access.android)
        }
        // Each permission is checked on the app context. Empty kinds, or kinds that are all
        // granted, answer true without asking the user.
        val missing = requested.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            permissionsAnswer(true)
            return
        }
        val names = missing.toTypedArray()
        // A request still pending is answered as denied before it is replaced.
        activity.permissionsAnswer?.invoke(false)
        activity.permissionsAnswer = permissionsAnswer
        activity.permissions.launch(names)
    }

    /**
     * A question belonging to another tab is left in place.
     */
    fun dropApp(tab: String) {
        if (askingApp.value?.tab == tab) {
            askingApp.value = null
        }
    }

    /** Shows [custom] over the whole window with the system bars hidden, or restores the window when null. */
    fun fullscreen(custom: View?, onExit: () -> Unit) {
        // host is volatile; a single read keeps every step below on the same activity.
        val host = this.host
        if (host != null) {
            val customBack = host.customBack
            val group = host.window.decorView as ViewGroup
            // The previous custom view comes off first, so at most one sits on the decor view.
            host.custom?.let { group.removeView(it) }
            host.custom = custom
            host.customExit = if (custom == null) null else onExit
            // The back callback is always detached and re-added only when a view is shown. This
            // way back routes to the custom exit only while fullscreen.
            customBack.remove()
            val controller = WindowInsetsControllerCompat(host.window, group)
            if (custom == null) {
                controller.show(WindowInsetsCompat.Type.systemBars())
                return
            }
            custom.setBackgroundColor(Color.BLACK)
            group.addView(
                custom,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            host.onBackPressedDispatcher.addCallback(host, customBack)
            return
        }
        // With no host the view can't be shown, so it is exited at once; a null view with no host
        // does nothing.
        if (custom != null) {
            onExit()
        }
    }

    fun permission(origin: String, kinds: List<SiteAccess>, isPrivate: Boolean, answer: (Boolean) -> Unit) {
        // Sorting makes the same kinds in any order produce one key, and the profile prefix keeps
        // private and normal grants apart.
        val key = (if (isPrivate) "private " else "user ") + origin + " " + kinds.sorted()
        val host = this.host
        if (host == null) {
            answer(false)
            return
        }
        // A remembered grant skips the prompt but still checks the Android permissions, which may
        // have been revoked since.
        if (key in allowed) {
            android(host, kinds, answer)
            return
        }
        // The prompt being replaced answers false before the new one takes its place.
        asking.value?.decline?.invoke()
        // open makes allow, decline and the timeout answer at most once. question is lateinit
        // because close() refers to it before it is built.
        var open = true
        lateinit var question: Asking

        // Closes this prompt once; false when it was already answered.
        fun close(): Boolean {
            if (!open) return false
            open = false
            main.removeCallbacksAndMessages(question)
            // The flow is cleared only if this prompt is still current, so a newer one isn't
            // wiped.
            if (asking.value === question) {
                asking.value = null
            }
            return true
        }

        question = Asking(
            origin = origin,
            kinds = kinds,
            allow = {
                if (close()) {
                    // Only allow remembers the key; a decline or a timeout leaves nothing behind.
                    allowed.add(key)
                    android(host, kinds, answer)
                }
            },
            decline = {
                if (close()) answer(false)
            },
            isPrivate = isPrivate,
        )
        asking.value = question
        // Unanswered prompts decline themselves after 15 seconds.
        val decline = question.decline
        // Keyed by the question itself, so close() cancels this timer and no other.
        main.postAtTime(Runnable { decline() }, question, SystemClock.uptimeMillis() + 15000L)
    }

    /** Grants what [asked] asks for. */
    fun allow(asked: Asking) = asked.allow()

    /** Refuses what [asked] asks for. */
    fun deny(asked: Asking) = asked.decline()

    /** Opens the app [ask] offers. */
    fun openApp(ask: AppAsk) = ask.open()

    /** Declines the app [ask] offers: the link stays in the browser. */
    fun dismissApp(ask: AppAsk) = ask.stay()

    /** Closes the press sheet. */
    fun unpress() {
        pressing.value = null
    }

    /** Shows [text] as a notice for four seconds. */
    fun tell(text: String) {
        // The previous clear is dropped, so each new text gets the full four seconds.
        main.removeCallbacksAndMessages(told)
        told.value = text
        main.postAtTime(Runnable { told.value = null }, told, SystemClock.uptimeMillis() + 4000L)
    }
}
