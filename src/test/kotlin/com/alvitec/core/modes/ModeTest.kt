/*
 * Tests the rule that says which model work each token mode lets through.
 */
package com.alvitec.core.modes

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.time.Duration.Companion.hours

class ModeTest {
    @Test
    fun offlineRefusesAllModelWork() {
        // NoToken refuses whichever value the second argument has.
        assertFalse(Mode.NoToken.allows(Activity.TaskTurn, true))
        assertFalse(Mode.NoToken.allows(Activity.MemoryPass(null), false))
    }

    @Test
    fun saverKeepsUserWorkAndPausesBackgroundWork() {
        assertTrue(Mode.LowToken.allows(Activity.PageAi, true))
        assertFalse(Mode.LowToken.allows(Activity.SecurityCheck, false))
        // Under LowToken a MemoryPass given 3 hours is refused, while one given null is allowed.
        assertFalse(Mode.LowToken.allows(Activity.MemoryPass(3.hours), false))
        assertTrue(Mode.LowToken.allows(Activity.MemoryPass(null), false))
        assertTrue(Mode.Normal.allows(Activity.SecurityCheck, false))
    }
}
