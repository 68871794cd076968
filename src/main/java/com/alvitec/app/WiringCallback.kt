/*
 * Adapts many single-argument callbacks to one class: each WiringCallback holds a receiver and a
 * kind number, and invoke casts both the argument and the receiver to the types that kind expects,
 * then calls into the receiver. The secondary constructors fix the kind for receivers with only
 * one use here, while Wiring, ShellRequests and the primary constructor let the caller choose it.
 * Most kinds return Unit, kind 11 may return null, and the rest pass on the wrapped call's result;
 * kinds 1 to 5, library bodies that R8 merged in, stand in WiringCallback.2.kt. A kind paired with a receiver of another type ends
 * in a ClassCastException at the cast.
 */
package com.alvitec.app

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.edit
import com.alvitec.app.browser.PageBridge
import com.alvitec.app.browser.PagePress
import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.qa.Developer
import com.alvitec.app.system.AppCommands
import com.alvitec.app.trails.WorkFlows
import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.Tab
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Shown
import com.alvitec.core.shell.Place
import com.alvitec.core.system.FeedbackDrafts
import com.alvitec.core.system.SettingId
import com.alvitec.core.system.Settings
import com.alvitec.core.vault.SignInApprovals
import kotlin.concurrent.withLock
import kotlinx.coroutines.launch

/** Function references bound to their receivers, the one to call picked by [kind]. */
internal class WiringCallback<T, R>(
    private val kind: Int,
    private val receiver: Any,
) : (T) -> R {
    /**
     * Wiring's kind is chosen by the caller; kinds 10 and 13 both lead to tasks.title.
     */
    constructor(wiring: Wiring, kind: Int) : this(kind, wiring)
    constructor(commands: AppCommands) : this(0, commands)
    constructor(flows: WorkFlows) : this(11, flows)
    /**
     * Kinds 9 and 25 both show an item, and kind 8 opens a setting.
     */
    constructor(requests: ShellRequests, kind: Int) : this(kind, requests)
    constructor(tab: Tab) : this(26, tab)
    constructor(drafts: FeedbackDrafts) : this(7, drafts)
    /**
     * A Settings receiver given here always gets kind 27, the band-tab switch; the translation
     * branch is reached only through the primary constructor with a kind that no branch names.
     */
    constructor(settings: Settings) : this(27, settings)

    /**
     * R is erased, so the casts to R aren't checked here; a caller's R must match its kind's
     * result, such as Boolean for kind 2 and Unit for most others, or the error appears where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(value: T): R =
        when (kind) {
            // WorkFlows::heardOnProcess, null when nothing on screen takes the words
            11 -> {
                val text = value as String
                val wiring = (receiver as WorkFlows).w
                val drafts = wiring.feedbackDrafts
                val organize = wiring.organize
                // The words go to whichever process is on screen: Feedback appends them to the
                // current draft and Organize asks the current organize pick; any other place
                // returns null, so the caller learns that nothing took them.
                when (receiver.processOnScreen.value) {
                    Place.Feedback -> {
                        // No current draft also returns null, even though the place matched.
                        val sayId = drafts.current() ?: return null as R
                        // Blank speech is dropped but still returns Unit; the piece holds the
                        // trimmed text twice, so " hi " becomes "spoken: hi" and "hi".
                        if (text.isNotBlank()) drafts.add(sayId, FeedbackDrafts.Piece("spoken: " + text.trim(), text.trim()))
                    }
                    Place.Organize -> {
                        val pick = organize.current() ?: return null as R
                        // This text goes on untrimmed, and blank text isn't filtered here.
                        organize.ask(pick, text)
                    }
                    else -> return null as R
                }
                // Unit rather than null marks the words as taken.
                Unit as R
            }
            // Wiring::workTitle
            13 -> (receiver as Wiring).tasks.title(value as String) as R
            // Wiring::workTitle
            10 -> (receiver as Wiring).tasks.title(value as String) as R
            // PhoneApps.listable
            21 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            20 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            19 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            17 -> (receiver as PhoneApps).listable(value as String) as R
            // PhoneApps.listable
            18 -> (receiver as PhoneApps).listable(value as String) as R
            // MimeTypeMap.getExtensionFromMimeType
            15 -> (receiver as MimeTypeMap).getExtensionFromMimeType(value as String?) as R
            // MimeTypeMap.getExtensionFromMimeType
            16 -> (receiver as MimeTypeMap).getExtensionFromMimeType(value as String?) as R
            // Ask: starts a question unless one is still being worked on
            24 -> {
                val text = value as String
                // Blank input is ignored, and so is any input while the current shown state is
                // Working, so a second question can't start during the first; a null current value
                // allows a start.
                if (text.isNotBlank() && (receiver as Ask).current.value?.shown !is Shown.Working) {
                    receiver.start(text.trim())
                }
                Unit as R
            }
            // ShellRequests::showItem
            9 -> {
                val id = value as String
                (receiver as ShellRequests).showItem(id)
                Unit as R
            }
            // ShellRequests.showItem
            25 -> {
                val id = value as String
                (receiver as ShellRequests).showItem(id)
                Unit as R
            }
            // ShellRequests::openSetting
            8 -> {
                val id = value as SettingId
                (receiver as ShellRequests).shows.tryEmit(ShellRequests.Show.Setting(id))
                Unit as R
            }
            // WebViewTab.emit
            22 -> {
                val event = value as EngineEvent
                (receiver as WebViewTab).emit(event)
                Unit as R
            }
            // WebViewTab: a long press on the page, shown as a press sheet
            23 -> {
                (receiver as WebViewTab).pressed(value as PageBridge.Press)
                Unit as R
            }
            // AppCommands::say
            0 -> {
                // Kinds 0 and 12 both call say; the AppCommands constructor always picks 0.
                val phoneApps = value as String
                (receiver as AppCommands).say(phoneApps)
                Unit as R
            }
            // Settings::setBandTabLeft
            27 -> {
                val on = value as Boolean
                (receiver as Settings).put("band_tab", if (on) "left" else null)
                receiver.tabLeft.value = on
                Unit as R
            }
            // Tab::findNext
            26 -> {
                val forward = value as Boolean
                (receiver as Tab).env.live(receiver).view.findNext(forward)
                Unit as R
            }
            // AppCommands.say
            12 -> {
                val phoneApps = value as String
                (receiver as AppCommands).say(phoneApps)
                Unit as R
            }
            // ActivityResultLauncher.launch
            6 -> {
                val intent = value as Intent
                (receiver as ActivityResultLauncher<Intent>).launch(intent)
                Unit as R
            }
            // SignInApprovals: declines the pending approval
            14 -> {
                // complete(false) answers the waiting request as declined; an id with no pending
                // answer is ignored.
                val present = value as String
                (receiver as SignInApprovals).answers[present]?.complete(false)
                Unit as R
            }
            // FeedbackDrafts::gone
            7 -> {
                val id = value as String
                (receiver as FeedbackDrafts).gone(id)
                Unit as R
            }
            // Developer: turns QA mode on or off
            28 -> {
                val state = value as Boolean
                val tab = receiver as Developer
                // The flag is stored under "qa" in prefs and also pushed to qaState, so current
                // observers see it at once.
                tab.prefs.edit { putBoolean("qa", state) }
                tab.qaState.value = state
                Unit as R
            }
            // Settings: translation target, English is stored as none
            else -> {
                // English is stored as null while translateValue still receives "en", so only that
                // code differs between the store and the state.
                val id = value as String
                (receiver as Settings).put("translate_to", id.takeIf { it != "en" })
                receiver.translateValue.value = id
                Unit as R
            }
        }
}
