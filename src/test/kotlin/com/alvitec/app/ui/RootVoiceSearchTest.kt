/*
 * Voice search in the passwords list as Shell hands it to the wiring: while the list shows, heard
 * words become its search text and switch it to the search; once it closes, heard words no longer
 * go to a search.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.mutableStateOf
import com.alvitec.app.Wiring
import com.alvitec.app.voice.HeardWords
import com.alvitec.core.navigation.NavState
import com.alvitec.core.navigation.Navigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RootVoiceSearchTest {
    @Test
    fun heardWordsSearchThePasswordsWhileTheyShowAndNotOnceTheyClose() {
        val wiring = Wiring().apply { heard = HeardWords({ null }, { null }, { null }) }
        val nav = Navigator(NavigatorPorts(), mutableStateOf(NavState()))
        val query = mutableStateOf("")
        nav.setPasswords("list")
        wiring.passwordsShown("list", nav, query)

        wiring.heard.search!!("bank")
        assertEquals("bank", query.value)
        assertEquals("search", nav.state.passwords)

        nav.setPasswords(null)
        wiring.passwordsShown(null, nav, query)
        assertNull(wiring.heard.search)
    }
}
