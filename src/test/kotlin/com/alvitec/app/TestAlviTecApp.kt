/*
 * AlviTecApp as Robolectric starts it in tests: the test AndroidKeyStore provider goes in before
 * the wiring is built, since the vault's keys open the keystore at the start (Robolectric has no
 * AndroidKeyStore), and so does a domain verification service, which Robolectric doesn't serve and
 * the phone's apps read at the start. Robolectric's WebView reports none of the features the
 * engine needs, so the engine's list of missing ones is emptied, as a current phone's would be.
 */
package com.alvitec.app

import android.content.Context
import android.content.pm.verify.domain.IDomainVerificationManager
import com.alvitec.core.backend.TestKeyStore
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** The app with the test keystore installed first. */
open class TestAlviTecApp : AlviTecApp() {
    override fun onCreate() {
        TestKeyStore.install()
        ShadowServiceManager.addBinderService(
            Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager::class.java,
            ReflectionHelpers.createNullProxy(IDomainVerificationManager::class.java),
        )
        super.onCreate()
        wiring.engine.missing.clear()
    }
}
