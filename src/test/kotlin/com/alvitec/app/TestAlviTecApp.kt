/*
 * AlviTecApp as Robolectric starts it in tests: the test AndroidKeyStore provider goes in before
 * the wiring is built, since the vault's keys open the keystore at the start (Robolectric has no
 * AndroidKeyStore). robolectric.properties names this class once the app start is built.
 */
package com.alvitec.app

import com.alvitec.core.backend.TestKeyStore

/** The app with the test keystore installed first. */
open class TestAlviTecApp : AlviTecApp() {
    override fun onCreate() {
        TestKeyStore.install()
        super.onCreate()
    }
}
