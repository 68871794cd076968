/*
 * What the rest of the app asks of the shell: open an address in a tab, show a place, a written
 * page, a setting, an item, a wish or a find on the page, and what the shell shows now. Requests
 * for the shell's screen go out through shows, which the screen collects as requests, one at a
 * time and in order.
 */
package com.alvitec.app.ui

import com.alvitec.core.browser.Browser
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.Place
import com.alvitec.core.system.SettingId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/** The shell's requests; the wiring sets [browser], whose tabs the shell shows. */
class ShellRequests {
    lateinit var browser: Browser

    /** One request for the shell's screen. */
    sealed interface Show {
        data class At(val place: Place) : Show
        data class Written(val id: String) : Show
        data class Setting(val id: SettingId) : Show
        data class Item(val id: String) : Show
        data class Find(val word: String) : Show
        data class Wish(val id: Long) : Show
    }

    /** The place the shell shows now; the shell sets it as its screen and tab change. */
    val over = MutableStateFlow(Over())

    /** A written page to show, by path, from a tapped answer notice; the shell clears it once shown. */
    val pageTaps = MutableStateFlow<String?>(null)

    /** Requests for the screen; the buffer lets tryEmit succeed while the screen is busy. */
    val shows = MutableSharedFlow<Show>(extraBufferCapacity = 16)

    /** The requests as the screen collects them. */
    val requests: SharedFlow<Show> get() = shows

    /** Opens [url] in a new tab and shows it, private when [private] is. */
    fun open(url: String, private: Boolean) {
        browser.openUser(url, show = true, private = private)
    }

    fun place(place: Place) {
        shows.tryEmit(Show.At(place))
    }

    fun showWritten(id: String) {
        shows.tryEmit(Show.Written(id))
    }

    fun showItem(id: String) {
        shows.tryEmit(Show.Item(id))
    }
}
