/*
 * AlviTecApp as Robolectric starts it in tests: the test AndroidKeyStore provider goes in before
 * the wiring is built, since the vault's keys open the keystore at the start (Robolectric has no
 * AndroidKeyStore), and so does a domain verification service, which Robolectric doesn't serve and
 * the phone's apps read at the start. OkHttp gets the app's context here, as the startup provider
 * of the manifest hands it on a phone (Robolectric doesn't run it before the start), so that it
 * reads its public suffix list from the assets. Robolectric's WebView reports none of the features
 * the engine needs, so the engine's list of missing ones is emptied, as a current phone's would be.
 */
package com.alvitec.app

import android.content.Context
import android.content.pm.verify.domain.IDomainVerificationManager
import com.alvitec.core.backend.TestKeyStore
import okhttp3.OkHttp
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** The app with the test keystore installed first. */
open class TestAlviTecApp : AlviTecApp() {
    override fun onCreate() {
        TestKeyStore.install()
        OkHttp.initialize(this)
        ShadowServiceManager.addBinderService(
            Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager::class.java,
            ReflectionHelpers.createNullProxy(IDomainVerificationManager::class.java),
        )
        super.onCreate()
        wiring.engine.missing.clear()
    }
}
