/*
 * Handles the page-level callbacks WebView raises outside the document. Progress, title and close
 * become EngineEvents. Icons are copied and recorded per registrable domain off the main thread.
 * JS dialogs are held on the tab until answered. Popups, file choosers, location, fullscreen and
 * camera or microphone requests go through the engine's prompts. Agent tabs, and destroyed tabs
 * for permissions, are refused and, where the agent is involved, emit a Fact saying so.
 */
package com.alvitec.app.browser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.PageDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Everything a page does around its document rather than in it: opening windows, dialogs,
 *  permission requests, fullscreen, file choosing, its title and icon. The agent is refused
 *  anything that would need a person to decide. */
class WebViewTabChrome(
    private val tab: WebViewTab,
) : WebChromeClient() {
    override fun onProgressChanged(
        view: WebView,
        newProgress: Int,
    ) {
        tab.emit(EngineEvent.Progress(newProgress))
    }

    override fun onReceivedTitle(
        view: WebView,
        title: String?,
    ) {
        tab.titled = true
        tab.emit(EngineEvent.Title(title = title.orEmpty()))
    }

    override fun onReceivedIcon(
        view: WebView,
        icon: Bitmap?,
    ) {
        // Private tabs keep no icons.
        val shot = icon ?: return
        // Private tabs keep no icons.
        if (tab.spec.private) return
        val url = view.url ?: return
        val icons = tab.engine.icons ?: return
        // Only pages fetched over http or https record icons.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        val host = url.toHttpUrlOrNull() ?: return
        // Pages of the bundled PDF viewer record no icon.
        if (host.host == "pdf.viewer.example") return
        // Icons are kept per registrable domain; an IP address stands for itself.
        val registrable = host.topPrivateDomain() ?: host.host
        // The store works on another thread; give it a copy of its own.
        val owned = shot.copy(Bitmap.Config.ARGB_8888, false) ?: return
        icons.scope.launch(Dispatchers.IO) { icons.record(registrable, owned) }
    }

    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        // Returning true tells WebView the app shows the dialog itself. The page's script waits
        // until the result handed to tab.hold is answered. The other three dialog kinds follow the
        // same pattern.
        tab.hold(result, PageDialog.Kind.Alert, message, null)
        return true
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        tab.hold(result, PageDialog.Kind.Confirm, message, null)
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean {
        tab.hold(result, PageDialog.Kind.Prompt, message, defaultValue)
        return true
    }

    override fun onJsBeforeUnload(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        // A beforeunload prompt is held as a Leave dialog.
        tab.hold(result, PageDialog.Kind.Leave, message, null)
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // A popup opens on the user's own tap (not a swipe), or for the agent.
        if ((!isUserGesture || tab.swiped()) && !tab.agent) {
            tab.emit(EngineEvent.Fact(text = "Blocked a popup the page opened by itself."))
            // Returning false creates no window. For example, a tap that turned into a swipe is
            // blocked on a normal tab but allowed on an agent tab.
            return false
        }
        val child = tab.host.popup()
        // If the host gives back anything other than a WebViewTab, no window is created and the
        // message is never sent.
        if (child !is WebViewTab) return false
        (resultMsg.obj as WebView.WebViewTransport).webView = child.view
        // Sending the message hands the child's WebView to the opener. The transport must be
        // filled in before this.
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        tab.emit(EngineEvent.Closed)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        if (tab.agent) {
            tab.emit(EngineEvent.Fact(text = "Refused the page's file chooser."))
            // Answering null cancels the chooser. Returning true is still right, because the
            // callback has been used.
            filePathCallback.onReceiveValue(null)
            return true
        }
        val prompts = tab.engine.prompts
        val intent = fileChooserParams.createIntent()
        // The answer turns the activity result into URIs through parseResult, so a cancelled
        // result gives null.
        val answer: (Int, Intent?) -> Unit = { code, data ->
            filePathCallback.onReceiveValue(FileChooserParams.parseResult(code, data))
        }
        val host = prompts.host
        if (host != null) {
            // A chooser still waiting for its answer is cancelled before the new one starts.
            host.filesAnswer?.invoke(Activity.RESULT_CANCELED, null)
            host.filesAnswer = answer
            host.files.launch(intent)
            return true
        }
        // Without a host to launch from, the chooser is cancelled at once, so the page is not left
        // waiting.
        answer(Activity.RESULT_CANCELED, null)
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        // A destroyed tab gets no location.
        if (tab.destroyed) {
            callback.invoke(origin, false, false)
            return
        }
        // The agent never gets the location.
        if (tab.agent) {
            tab.emit(EngineEvent.Fact(text = "Refused the page's request for the location."))
            callback.invoke(origin, false, false)
            return
        }
        // Only Location is asked for. The remember choice is passed to WebView so it can keep the
        // decision for the origin.
        tab.engine.prompts.permission(origin, listOf(SiteAccess.Location), tab.spec.private) { granted ->
            callback.invoke(origin, granted, false)
        }
    }

    override fun onShowCustomView(
        view: View,
        callback: CustomViewCallback,
    ) {
        // The agent gets no fullscreen view.
        if (tab.agent) {
            tab.emit(EngineEvent.Fact(text = "Refused the page's fullscreen view."))
            callback.onCustomViewHidden()
            return
        }
        // Only one custom view at a time: an earlier one is dismissed first.
        tab.custom?.onCustomViewHidden()
        tab.custom = callback
        tab.engine.prompts.fullscreen(view) {
            // Leaving fullscreen from the app's side ends the page's custom view too.
            if (tab.custom === callback) {
                callback.onCustomViewHidden()
                onHideCustomView()
            }
        }
    }

    override fun onHideCustomView() {
        // A second call finds custom already null and does nothing, so hiding twice leaves
        // fullscreen alone.
        if (tab.custom == null) return
        tab.custom = null
        tab.engine.prompts.fullscreen(null) {}
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only camera and microphone map to SiteAccess. For example, resources [VIDEO_CAPTURE,
        // PROTECTED_MEDIA_ID] give wanted [Camera] and adaptive false.
        val wanted =
            request.resources.mapNotNull {
                when (it) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> SiteAccess.Camera
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> SiteAccess.Microphone
                    else -> null
                }
            }
        // A request for protected media alone is granted without asking.
        val adaptive =
            request.resources.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) &&
                wanted.isEmpty()
        if (tab.destroyed) {
            request.deny()
            return
        }
        if (tab.agent) {
            tab.emit(
                EngineEvent.Fact(
                    text = "Refused the page's request for ${request.resources.joinToString { it.substringAfterLast('.') }}.",
                ),
            )
            request.deny()
            return
        }
        if (wanted.isEmpty() && adaptive) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
            return
        }
        // A request made only of unmapped resources, other than protected media alone, is denied
        // outright.
        if (wanted.isEmpty()) {
            request.deny()
            return
        }
        tab.engine.prompts.permission(
            origin = request.origin.toString(),
            kinds = wanted,
            isPrivate = tab.spec.private,
        ) { ok ->
            val granted = if (ok) wanted else emptyList()
            val allowed =
                request.resources.filter {
                    when (it) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> SiteAccess.Camera in granted
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> SiteAccess.Microphone in granted
                        else -> false
                    }
                }
            // Granting an empty array is avoided; an empty result denies the request instead.
            if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
        }
    }
}
