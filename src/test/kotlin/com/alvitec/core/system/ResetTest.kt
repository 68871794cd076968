/*
 * Calls Reset.wipe on an in-memory database that holds a setting, an outbox row and one vault
 * item. With passwords = true the setting is cleared but the item stays. With passwords = false
 * the item goes too, and the outbox row survives both wipes.
 */
package com.alvitec.core.system

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl

    @After
    fun close() = driver.close()

    @Test
    fun wipeKeepsTheOutboxAndPasswordsOnlyWhenAsked() {
        // Installed before KeystoreVaultKeys is created for the wipes below.
        TestKeyStore.install()
        val q = db.indexQueries
        db.settingsQueries.put("theme", "dark")
        db.outboxQueries.insert("c1", "note")
        // One vault item row, so each wipe has an item to keep or remove.
        q.insertItem(
            "i1", "login", "Mail", "ann", "a…", null, "mail.example", "[]", "password", "", null, "tag", null, null,
            byteArrayOf(1), byteArrayOf(2), 10, 10, 10, null,
        )

        // Keeps the item: the setting is gone, but the outbox row and the item stay.
        Reset.wipe(db, driver, KeystoreVaultKeys(context), passwords = true)
        assertNull(db.settingsQueries.get("theme").executeAsOneOrNull())
        assertEquals(1, db.outboxQueries.pending().executeAsList().size)
        assertEquals(1, q.items().executeAsList().size)

        // Now the item is removed, and the outbox row still stays.
        Reset.wipe(db, driver, KeystoreVaultKeys(context), passwords = false)
        assertEquals(0, q.items().executeAsList().size)
        assertEquals(1, db.outboxQueries.pending().executeAsList().size)
    }
}
