/*
 * Installs the stand-in for the WebView APK's androidx.webkit support (SupportLibReflectionUtil in
 * org.chromium.support_lib_glue) in Robolectric, which has a WebView but no APK behind
 * androidx.webkit: the Robolectric start (TestAlviTecApp) and the tests install it, never the app.
 * Robolectric's WebView factory answers getWebViewClassLoader() with the class loader that holds the
 * stand-in, and the current WebView package is one whose version the support library accepts.
 */
package com.alvitec.app.browser

import android.content.pm.PackageInfo
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** The WebView APK stand-in's installer. */
object TestWebView {
    /** Puts the stand-in behind androidx.webkit with no profile, view or setting remembered. */
    fun install() {
        SupportLibReflectionUtil.reset()
        val robolectric = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
        val loader = SupportLibReflectionUtil::class.java.classLoader
        val factory = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, args ->
            if (method.name == "getWebViewClassLoader") loader else method.invoke(robolectric, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", factory)
        // ShadowWebView.reset() forgets the package after each test, so each start sets it again.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "140.0.7339.0"
            longVersionCode = 733_900_000
        })
    }
}
