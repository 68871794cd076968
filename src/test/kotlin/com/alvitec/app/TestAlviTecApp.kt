/*
 * AlviTecApp as Robolectric starts it in tests: the test AndroidKeyStore provider goes in before
 * the wiring is built, since the vault's keys open the keystore at the start (Robolectric has no
 * AndroidKeyStore), and so does a domain verification service, which Robolectric doesn't serve and
 * the phone's apps read at the start. OkHttp gets the app's context here, as the startup provider
 * of the manifest hands it on a phone (Robolectric doesn't run it before the start), so that it
 * reads its public suffix list from the assets. Robolectric's WebView has no APK behind
 * androidx.webkit, so the stand-in for one (TestWebView) goes in first, before the engine checks its
 * features.
 */
package com.alvitec.app

import android.content.Context
import android.content.pm.verify.domain.IDomainVerificationManager
import com.alvitec.app.browser.TestWebView
import com.alvitec.core.backend.TestKeyStore
import okhttp3.OkHttp
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** The app with the test keystore installed first. */
open class TestAlviTecApp : AlviTecApp() {
    override fun onCreate() {
        TestWebView.install()
        TestKeyStore.install()
        OkHttp.initialize(this)
        ShadowServiceManager.addBinderService(
            Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager::class.java,
            ReflectionHelpers.createNullProxy(IDomainVerificationManager::class.java),
        )
        super.onCreate()
    }
}
