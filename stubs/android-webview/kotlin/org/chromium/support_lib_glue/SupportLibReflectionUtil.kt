/*
 * Stand-in for the glue that a phone's WebView APK ships for androidx.webkit, which Robolectric's
 * WebView lacks (test scope only; TestWebView installs it). androidx.webkit finds this class through
 * WebView.getWebViewClassLoader() and calls createWebViewProviderFactory(); every object handed
 * across the boundary is an InvocationHandler answered here by method name. It serves what the app
 * calls and no more: the feature list, a support provider per view (its profile, script worlds,
 * injected scripts and message listeners, which are recorded since no script runs here, and audio
 * muting), the profile store (each profile a name and a cookie manager: "Default" is the framework's,
 * another its own), and per WebSettings the WebAuthn mode and user-agent metadata.
 */
package org.chromium.support_lib_glue

import android.os.Build
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf

object SupportLibReflectionUtil {
    /** The features a current WebView APK reports; the safe-browsing ones the framework serves. */
    private val FEATURES = arrayOf(
        "JS_INJECTION_IN_FRAME_AND_WORLD", "WEB_MESSAGE_LISTENER", "MULTI_PROFILE", "MULTI_PROCESS_QUERY",
        "USER_AGENT_METADATA", "MUTE_AUDIO", "WEB_AUTHENTICATION",
    )

    private const val DEFAULT = "Default"

    /** What one view was given through the support library. */
    class ViewState {
        var profile = DEFAULT
        var muted = false
        val worlds = LinkedHashMap<String, Int>()
        val scripts = ArrayList<Pair<String, String>>()
        val listeners = LinkedHashMap<String, InvocationHandler>()
    }

    /** What one WebSettings was given through the support library. */
    class SettingsState(var webauthn: Int = 0, var metadata: Map<String, Any?>? = null)

    /** Profiles by name, each with its cookie manager; "Default" reads the framework's. */
    private val profiles = LinkedHashMap<String, CookieManager?>()
    private val views = WeakHashMap<WebView, ViewState>()
    private val settings = WeakHashMap<WebSettings, SettingsState>()

    /** Forgets every profile, view and setting, as a fresh start of the app process would. */
    fun reset() {
        profiles.clear()
        profiles[DEFAULT] = null
        views.clear()
        settings.clear()
    }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = factory

    private val factory: InvocationHandler = handler { name, args ->
        when (name) {
            "getSupportedFeatures" -> FEATURES
            "getStatics" -> handler { n, _ -> if (n == "isMultiProcessEnabled") true else null }
            "getProfileStore" -> store
            "getWebkitToCompatConverter" -> converter
            "createWebView" -> provider(args[0] as WebView)
            else -> null
        }
    }

    private val store: InvocationHandler = handler { name, args ->
        when (name) {
            "getAllProfileNames" -> profiles.keys.toList()
            "getOrCreateProfile" -> profile(args[0] as String, create = true)
            "getProfile" -> profile(args[0] as String, create = false)
            "deleteProfile" -> delete(args[0] as String)
            else -> null
        }
    }

    private val converter: InvocationHandler = handler { name, args ->
        if (name == "convertSettings") settings(args[0] as WebSettings) else null
    }

    private fun profile(name: String, create: Boolean): InvocationHandler? {
        if (name !in profiles) {
            if (!create) return null
            profiles[name] = RoboCookieManager()
        }
        return handler { n, _ ->
            when (n) {
                "getName" -> name
                "getCookieManager" -> profiles[name] ?: CookieManager.getInstance()
                else -> null
            }
        }
    }

    /** Refuses the default profile and one that a live view uses, as the WebView does. */
    private fun delete(name: String): Boolean {
        check(name != DEFAULT) { "The default profile can't be deleted" }
        check(views.none { (view, state) -> state.profile == name && !shadowOf(view).wasDestroyCalled() }) {
            "Profile $name is in use"
        }
        return profiles.remove(name) != null
    }

    private fun provider(view: WebView): InvocationHandler {
        val state = views.getOrPut(view) {
            // A phone's WebView reports each page it loads to the view's clients.
            shadowOf(view).performSuccessfulPageLoadClientCallbacks()
            ViewState()
        }
        return handler { name, args ->
            when (name) {
                "setProfile" -> {
                    profile(args[0] as String, create = true)
                    state.profile = args[0] as String
                }
                "getProfile" -> profile(state.profile, create = true)
                "getJavaScriptWorld" -> state.worlds.getOrPut(args[0] as String) { state.worlds.size }
                "addJavaScriptOnEvent" -> {
                    val script = args[0] as String to args[3] as String
                    state.scripts += script
                    handler { n, _ -> if (n == "remove") state.scripts.remove(script) else null }
                }
                "addWebMessageListener" -> state.listeners.put(args[0] as String, args[2] as InvocationHandler)
                "setAudioMuted" -> { state.muted = args[0] as Boolean }
                "isAudioMuted" -> state.muted
                else -> null
            }
        }
    }

    private fun settings(of: WebSettings): InvocationHandler {
        val state = settings.getOrPut(of) { SettingsState() }
        return handler { name, args ->
            @Suppress("UNCHECKED_CAST")
            when (name) {
                "setWebauthnSupport" -> { state.webauthn = args[0] as Int }
                "getWebauthnSupport" -> state.webauthn
                "setUserAgentMetadataFromMap" -> { state.metadata = HashMap(args[0] as Map<String, Any?>) }
                "getUserAgentMetadataMap" -> state.metadata ?: phoneMetadata()
                else -> null
            }
        }
    }

    /** The client hints a phone's WebView sends before an app changes them. */
    private fun phoneMetadata(): Map<String, Any?> = hashMapOf(
        "BRAND_VERSION_LIST" to arrayOf(arrayOf("Android WebView", "140", "140.0.7339.0"), arrayOf("Not;A=Brand", "24", "24.0.0.0")),
        "FULL_VERSION" to "140.0.7339.0",
        "PLATFORM" to "Android",
        "PLATFORM_VERSION" to Build.VERSION.RELEASE,
        "ARCHITECTURE" to "",
        "MODEL" to Build.MODEL,
        "MOBILE" to true,
        "BITNESS" to 0,
        "WOW64" to false,
        "FORM_FACTORS" to arrayOf("Mobile"),
    )

    /**
     * An object across the boundary: [answer] gets each call's name and arguments; identity calls
     * answer for the handler itself, and a primitive result is never null.
     */
    private fun handler(answer: (String, Array<Any?>) -> Any?): InvocationHandler {
        lateinit var self: InvocationHandler
        self = InvocationHandler { _, method, args ->
            val given = args ?: emptyArray()
            when (method.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> given[0]?.let { Proxy.isProxyClass(it.javaClass) && Proxy.getInvocationHandler(it) === self } ?: false
                "toString" -> "WebView support stand-in " + method.declaringClass.simpleName
                else -> answer(method.name, given) ?: when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        }
        return self
    }
}
