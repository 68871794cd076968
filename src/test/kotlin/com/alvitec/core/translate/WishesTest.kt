/*
 * Checks that Wishes keeps one wish per condition and action. A second keep for the same condition
 * replaces the first, and the list is written to the table, so a new Wishes over the same database
 * reads the same list. drop returns the removed wish, and returns null when there is nothing left
 * to drop.
 */
package com.alvitec.core.translate

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.request.Index
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WishesTest {
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl

    @After
    fun close() = driver.close()

    @Test
    fun keepReplacesTheWishForTheSameConditionAndDropTurnsItOff() {
        // A fresh in-memory database, so the list starts empty.
        val wishes = Wishes(db, Index(db))
        wishes.keep(WishDoes.Translate, WishCondition.Language("fr"), "Always translate French")
        // Same action and condition as the line above, so this replaces it; the returned wish is
        // checked against drop later.
        val kept = wishes.keep(WishDoes.Translate, WishCondition.Language("fr"), "Translate French pages")
        wishes.keep(WishDoes.Translate, WishCondition.Site("news.example"), "Always translate news.example")
        // Only the replacement is listed for French, and it comes before the site wish.
        assertEquals(listOf("Translate French pages", "Always translate news.example"), wishes.list.value.map { it.title })

        // A second start reads the same wishes back from the table.
        assertEquals(wishes.list.value, Wishes(db, Index(db)).list.value)

        // drop returns the same wish that keep returned.
        assertEquals(kept, wishes.drop(WishDoes.Translate, WishCondition.Language("fr")))
        // A second drop for the same condition finds nothing and returns null.
        assertNull(wishes.drop(WishDoes.Translate, WishCondition.Language("fr")))
        assertEquals(listOf(WishCondition.Site("news.example")), wishes.list.value.map { it.condition })
    }
}
