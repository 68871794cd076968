/*
 * What the rest of the app asks of the shell: open an address in a tab, show a place, a written
 * page, a setting, an item, a wish or a find on the page, back or the sheet, and what the shell
 * shows now. Requests for the shell's screen go out through shows, which the screen collects as
 * requests, one at a time and in order; notification asks go out the same way.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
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

        /** Back from the screen on top; with nothing to go back to, the sheet opens. */
        data object Back : Show

        /** The ask sheet, over the shown page when [overSite]. */
        data class Sheet(val overSite: Boolean) : Show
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

    /** The place shown now, for the work flows that follow it; null when no place is. */
    val current = MutableStateFlow<Place?>(null)

    /** Written pages whose picture the sheet leaves out, by id; their pages stay. */
    val writtenHidden: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** Asks for notification permission, each with the reason to show. */
    val notifications = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** The notification asks as the screen collects them. */
    val notificationAsks: SharedFlow<String> get() = notifications

    /** Offers the written page [id]'s picture in the sheet again. */
    fun unhideWritten(id: String) {
        writtenHidden.remove(id)
    }

    /** Goes back from the screen on top. */
    fun back() {
        shows.tryEmit(Show.Back)
    }

    /** Opens the ask sheet over the page shown. */
    fun openSheet() {
        shows.tryEmit(Show.Sheet(true))
    }

    /** Opens the ask sheet for a new site. */
    fun newSite() {
        shows.tryEmit(Show.Sheet(false))
    }

    /** Shows what a sheet picture's [key] names: "tab-<id>" a tab, "written-<id>" a written page. */
    fun visit(key: String) {
        when {
            key.startsWith("tab-") -> browser.tab(key.removePrefix("tab-"))?.let(browser::show)
            key.startsWith("written-") -> showWritten(key.removePrefix("written-"))
        }
    }
}
