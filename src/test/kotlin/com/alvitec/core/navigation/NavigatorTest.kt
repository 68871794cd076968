/*
 * Tests the navigation stack: going moves an entry to the top and keeps the last eight, going back
 * reveals the page underneath.
 */
package com.alvitec.core.navigation

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigatorTest {
    /**
     * Records every entry the navigator asks its port to reveal, so a test can check what going
     * back showed.
     */
    private val revealed = ArrayList<At>()
    /**
     * This port overrides only reveal, so open keeps whatever NavPorts gives by default, and the
     * state starts from an empty NavState.
     */
    private val nav = Navigator(
        object : NavPorts {
            override fun reveal(at: At) { revealed += at }
        },
        mutableStateOf(NavState()),
    )

    @Test
    fun goMovesAnEntryToTheTopAndKeepsTheLastEight() {
        // Nine distinct entries overflow the limit of eight, so t1 is dropped.
        for (i in 1..9) nav.go(At(Screen.Page, "t$i"))
        // Going to t5 again moves it from the middle to the top rather than adding a second copy,
        // so the stack ends t2, t3, t4, t6 to t9, then t5.
        nav.go(At(Screen.Page, "t5"))
        val keys = nav.state.stack.map { it.key }
        assertEquals(listOf("t2", "t3", "t4", "t6", "t7", "t8", "t9", "t5"), keys)
    }

    @Test
    fun backRevealsThePageUnderneathUntilTheStackIsEmpty() {
        nav.go(At(Screen.Page, "a"))
        nav.go(At(Screen.Settings, null))
        // Back pops Settings and reveals page a underneath; with only a left, the second back has
        // nothing to go to and returns false.
        assertTrue(nav.back())
        assertEquals(listOf(At(Screen.Page, "a")), revealed)
        assertFalse(nav.back())
    }

    @Test
    fun backSkipsPageEntriesWhoseTabWasClosed() {
        val shown = ArrayList<At>()
        val withTabs = Navigator(
            object : NavPorts {
                override fun reveal(at: At) { shown += at }
                // Only entry a counts as open here, so b stands for a page whose tab was closed.
                override fun open(at: At) = at.key == "a"
            },
            mutableStateOf(NavState()),
        )
        withTabs.go(At(Screen.Page, "a"))
        withTabs.go(At(Screen.Page, "b"))
        withTabs.go(At(Screen.Settings, null))
        // Back from Settings passes over b and lands on a; b is dropped from the stack and only a
        // is revealed.
        assertTrue(withTabs.back())
        assertEquals(listOf(At(Screen.Page, "a")), withTabs.state.stack)
        assertEquals(listOf(At(Screen.Page, "a")), shown)
    }
}
