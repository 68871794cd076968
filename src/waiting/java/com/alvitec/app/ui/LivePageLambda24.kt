/*
 * Bundles many one-argument callbacks behind a single Function1. The constructor fixes classId,
 * and two captured values go into arg0 and arg1. On each call, invoke casts the captures and its
 * argument to the types that branch expects, then acts on them. The branches cover parking a tab's
 * web view, app-link checks, download and answer notices, sharing saved files, settings and vault
 * updates, Compose drawing and list building, and updated VideoRun values. Branches 1, 2, 9, 26
 * and 28 return a computed value; every other branch returns Unit. A classId paired with the wrong
 * captures fails at the first cast with a ClassCastException.
 */
package com.alvitec.app.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.MutableContextWrapper
import android.net.Uri
import android.webkit.GeolocationPermissions
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleRegistry
import com.alvitec.app.MainActivity
import com.alvitec.app.Wiring
import com.alvitec.app.WiringLambda0
import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.browser.Documents
import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.browser.PullFrame
import com.alvitec.app.browser.SavedFile
import com.alvitec.app.browser.SavedFiles
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.app.ui.kit.KitInk
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.ShellSheetLambda5
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.kit.SheetStop
import com.alvitec.app.ui.screens.EditField
import com.alvitec.app.ui.screens.FeedbackScreensLambda4
import com.alvitec.app.ui.screens.FeedbackState
import com.alvitec.app.ui.screens.VaultGroup
import com.alvitec.app.ui.screens.VaultSection
import com.alvitec.app.ui.screens._lambda_1771482327
import com.alvitec.app.video.VideoRun
import com.alvitec.browser.R
import com.alvitec.core.agents.Reply
import com.alvitec.core.agents.TaskView
import com.alvitec.core.agents.TaskWork
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.system.FeedbackDrafts
import com.alvitec.core.system.Theme
import com.alvitec.core.vault.AfterGroup
import com.alvitec.core.vault.DeleteRow
import com.alvitec.core.vault.EditRow
import com.alvitec.core.vault.Line
import com.alvitec.core.vault.Round
import com.alvitec.app.video.Videos
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.Vault
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One-argument callbacks of the live page; [classId] picks which one runs. */
class LivePageLambda24(val classId: Int) : Function1<Any?, Any?> {
    /**
     * Fills both captures at once. The primary constructor leaves them null so that callers can
     * assign them afterwards, in the same way the other callback classes here are set up with
     * apply.
     */
    constructor(classId: Int, arg0: Any?, arg1: Any?) : this(classId) {
        this.arg0 = arg0
        this.arg1 = arg1
    }

    /**
     * The types of both captures depend on classId and are checked only by the casts inside
     * invoke.
     */
    var arg0: Any? = null
    var arg1: Any? = null
    override fun invoke(p0: Any?): Any? {
        when (classId) {
            0 -> {
                val tab = this.arg0 as Tab
                val e = this.arg1 as Wiring
                // The PullFrame argument is only cast; its value is never used.
                p0 as PullFrame
                val engine = tab.engine
                if (engine != null) {
                    val eng = e.engine
                    val view = engine.view
                    // Nothing happens when the tab has no engine or the engine is destroyed.
                    // Otherwise the view's MutableContextWrapper is repointed at the offscreen
                    // holder's context before the view is parked there. The cast assumes the view
                    // was built on a MutableContextWrapper.
                    if (!engine.destroyed) {
                        val ctx = view.context
                        (ctx as MutableContextWrapper).setBaseContext(eng.offscreen.context)
                        eng.offscreen.park(view)
                    }
                }
            }
            1 -> {
                val apps = this.arg0 as PhoneApps
                val host = this.arg1 as String
                val target = p0 as String
                // True when host is one of the verified sites of the app named by the argument.
                return apps.verifiedSites(target).contains(host)
            }
            2 -> {
                val keys = this.arg0 as Set<String>
                val apps = this.arg1 as PhoneApps
                val target = p0 as String
                // True only when neither the app itself nor any of its verified sites is already in the set.
                return !keys.contains("androidapp://$target") && !apps.verifiedSites(target).any { x -> x in keys }
            }
            3 -> {
                val docs = this.arg0 as WebViewTab
                val fetch = this.arg1 as Documents.Fetching
                val worked = p0 as Boolean
                run {
                    // saved holds docs.destroyed, so the in-page Fact is emitted only while docs
                    // is still alive.
                    val saved = docs.destroyed
                    val private = docs.spec.private
                    if (!saved) {
                        docs.emit(
                            EngineEvent.Fact().apply {
                                text = if (worked) "Saved ${fetch.name} to Downloads." else "Couldn't download ${fetch.name}."
                            })
                    }
                    // destroyed is read again after the emit. A private tab whose docs is gone
                    // names the file generically, so a failed report.pdf reads "Couldn't download
                    // the file".
                    val what = if (private && docs.destroyed) "the file" else fetch.name
                    // Failure is checked before privacy, so a private tab gets the session notice
                    // only when worked is true.
                    docs.engine.prompts.tell(
                        if (!worked) {
                            "Couldn't download $what"
                        } else if (private) {
                            "Saved to Downloads \u00b7 stays after this session"
                        } else {
                            "Saved ${fetch.name}"
                        })
                }
            }
            // Passes the origin and the user's answer to the WebView geolocation callback, with
            // false for retain, so the answer is not kept for later requests.
            4 -> {
                (this.arg0 as GeolocationPermissions.Callback).invoke(
                    this.arg1 as String,
                    p0 as Boolean,
                    false)
            }
            5 -> {
                val foreground = this.arg0 as WiringLambda0
                val notices = this.arg1 as TaskNotices
                val page = p0 as CustomPage
                // Posts a notice only when foreground returns false, and then only if
                // notices.allowed() is true.
                if (!(foreground.invoke() as Boolean)) {
                    val id = page.id
                    val body = page.title
                    val subtitle = page.overview
                    val context = notices.context
                    if (notices.allowed()) {
                        // The page id goes into both the data URI and the page extra. Intent
                        // matching compares data, so each page gets its own PendingIntent even
                        // though the request code is always 0.
                        val open = PendingIntent.getActivity(
                            context,
                            0,
                            Intent(context, MainActivity::class.java).setAction("com.alvitec.SHOW_ANSWER")
                                .setData(Uri.parse("alvitec-answer://" + id)).putExtra("page", id),
                            201326592)
                        // The notification uses tag done and id.hashCode() as its id, so a second
                        // notice for the same page replaces the first.
                        notices.manager.notify(
                            "done",
                            id.hashCode(),
                            Notification.Builder(context, "ready").setSmallIcon(R.drawable.alvitec_mark)
                                .setContentTitle(body).setContentText(subtitle)
                                .setStyle(Notification.BigTextStyle().bigText(subtitle)).setVisibility(0)
                                .setPublicVersion(notices.`public`("Answer ready")).setContentIntent(open)
                                .setAutoCancel(true).build())
                    }
                }
            }
            6 -> {
                val saved = this.arg0 as LinkedHashMap<String, SavedFile>
                val store = this.arg1 as SavedFiles
                val row = p0 as RowUi
                // An id that is not in saved does nothing.
                val file = saved.get(row.id)
                if (file != null) {
                    val send = Intent(
                        "android.intent.action.SEND").setType(file.type).putExtra(
                        "android.intent.extra.STREAM",
                        file.uri).addFlags(1)
                    // The send intent is wrapped in a system chooser, which is started from
                    // store.context.
                    val chooser = Intent.createChooser(send, null)
                    store.context.startActivity(chooser.addFlags(268435456))
                }
            }
            7 -> {
                val drafts = this.arg0 as FeedbackDrafts
                val id = this.arg1 as String
                val text = (p0 as String)
                // Blank input is dropped. Otherwise the trimmed text is stored twice: once behind
                // a "typed:" label and once bare. For example, "  hi " becomes "typed: hi" and
                // "hi".
                if (!text.isBlank()) {
                    val trimmed = text.trim()
                    drafts.add(id, FeedbackDrafts.Piece("typed: ${trimmed.trim()}", trimmed))
                }
            }
            8 -> {
                val id = this.arg0 as String
                (this.arg1 as MutableState<Any?>).value =
                    SignInLine.Working(
                        id,
                        (p0 as String))
            }
            9 -> {
                val lifecycle = this.arg0 as LifecycleRegistry
                val swap = this.arg1 as ParcelableSnapshotMutableIntState
                p0 as DisposableEffectScope
                // Registers an observer that holds swap on the lifecycle. It then returns
                // RootShellDispose(14), carrying the lifecycle and the observer, as the effect's
                // disposal result.
                val observer = LivePasswordsLambda56(0).apply {
                    this.arg0 = swap
                }
                lifecycle.addObserver(observer)
                return RootShellDispose(14).also {
                    it.wiring = lifecycle
                    it.nav = observer
                }
            }
            10 -> {
                val vault = this.arg0 as Vault
                val shown = this.arg1 as MutableState<Any?>
                val uiv2 = p0 as RowUi
                val id = uiv2.id
                // Clears the row's deleted mark and calls bump before showing the Restored line.
                vault.q.setDeleted(null, id)
                vault.bump()
                shown.value =
                    LineState(
                        "Restored ${uiv2.title}",
                        "restore_from_trash")
            }
            11 -> {
                // Here arg1 is the wiring and arg0 is the brightness, the reverse of the order
                // most branches use.
                val wiring = this.arg1 as Wiring
                val after = this.arg0 as Brightness
                val t = ((p0 as ThemeChoice))
                val settings = wiring.settings
                val theme = t.name
                val brightness = after.name
                val chosen = Theme(theme, brightness)
                // Both names are persisted before the combined Theme is published to themeValue.
                // For example, choosing Dark with brightness Low stores theme=Dark and
                // brightness=Low, then sets Theme(Dark, Low).
                settings.put("theme", theme)
                settings.put("brightness", brightness)
                settings.themeValue.value = chosen
            }
            12 -> {
                val self = this.arg0 as CoroutineScope
                val allowed = this.arg1 as SnackbarHostState
                val message = p0 as String
                // showSnackbar suspends until the snackbar is dismissed, so it runs in a new
                // coroutine and the callback returns at once.
                self.launch {
                    allowed.showSnackbar(message)
                }
            }
            13 -> {
                val boss = this.arg0 as ShellSheetState?
                val deny = this.arg1 as Wiring
                val allow = p0 as String
                // Closes the sheet when one exists, then opens the given address through the shell
                // with false.
                if (boss != null) {
                    boss.show(SheetStop.Closed)
                }
                deny.shell.open(allow, false)
            }
            14 -> {
                val build = this.arg0 as WrittenWiring
                val pageId = this.arg1 as String
                val y = p0 as Int
                // A later offset for the same page overwrites the earlier one.
                build.scrolls.put(pageId, y)
            }
            15 -> {
                val name = this.arg0 as MutableState<String?>
                val cleared = this.arg1 as MutableState<String?>
                val newName = (p0 as String)
                // Storing the new name always clears the second state at the same time.
                name.value = newName
                cleared.value = null
            }
            16 -> {
                val view = this.arg0 as TaskView
                val it = this.arg1 as TaskWork
                val id = (p0 as String)
                // Only a Needs view reacts. A Done reply marks the need done and ignores the
                // argument; any other reply records the argument as the choice. needsTick rises by
                // one on both paths.
                if (view is TaskView.Needs) {
                    val need = view.need
                    if (need.reply == Reply.Done) {
                        it.needs.done(need.id)
                    } else {
                        it.needs.choose(need.id, id)
                    }
                    val tick = it.needsTick
                    tick.value = tick.value + 1
                }
            }
            17 -> {
                val it = this.arg0 as Float?
                val kit = this.arg1 as KitInk
                val scope = p0 as DrawScope
                // A null fraction draws nothing. Otherwise a 2dp bar in kit.live runs along the
                // top edge. Its width is clamped, so 1.4 gives the full width and -0.2 gives none.
                if (it != null) {
                    val live = kit.live
                    val width = it.coerceIn(0f, 1f) * scope.size.width
                    scope.drawRect(live, Offset.Zero, Size(width, with(scope) { 2.dp.toPx() }))
                }
            }
            18 -> {
                val state = this.arg0 as FeedbackState
                val step = this.arg1 as Function0<Unit>
                val list = p0 as LazyListIntervalContent
                val text = FeedbackScreensLambda4(0).apply {
                    this.arg0 = state
                }
                // Items are added in display order: text, then an unkeyed item, then shot only
                // when state.shot is not null, and finally the "with" item.
                list.item("text", content = composableLambdaInstance(-1087779790, true, text))
                list.item(content = _lambda_1771482327)
                val chosen = (state.shot)
                if (chosen != null) {
                    val shot = RootLambda39(9).apply {
                        this.arg0 = chosen
                        this.arg1 = step
                    }
                    list.item("shot", content = composableLambdaInstance(-2090039633, true, shot))
                }
                val attached = FeedbackScreensLambda4(1).apply {
                    this.arg0 = state
                }
                list.item("with", content = composableLambdaInstance(-2131942038, true, attached))
            }
            19 -> {
                val active = this.arg0 as Function2<Any?, Any?, Unit>
                val f = this.arg1 as Line
                val checked = p0 as Boolean
                // Forwards the toggle to active, keyed by the line's key. The next four branches
                // do the same with a different key.
                active.invoke(f.key, checked)
            }
            20 -> {
                val active = this.arg0 as Function2<Any?, Any?, Unit>
                val f = this.arg1 as EditRow
                val checked = p0 as Boolean
                active.invoke(f.key, checked)
            }
            21 -> {
                val active = this.arg0 as Function2<Any?, Any?, Unit>
                val f = this.arg1 as DeleteRow
                val checked = p0 as Boolean
                active.invoke(f.key, checked)
            }
            22 -> {
                val active = this.arg0 as Function2<Any?, Any?, Unit>
                val f = this.arg1 as AfterGroup
                val checked = p0 as Boolean
                // An after-group is keyed by its name.
                active.invoke(f.name, checked)
            }
            23 -> {
                val active = this.arg0 as Function2<Any?, Any?, Unit>
                val f = this.arg1 as Round
                val checked = p0 as Boolean
                // A round is passed as its own key.
                active.invoke(f, checked)
            }
            24 -> {
                val lambda = this.arg0 as MutableState<*>
                val opened = this.arg1 as ParcelableSnapshotMutableIntState
                val size = (p0 as IntSize).height
                // Reacts only when the height changes, so heights 300, 300 and 320 invoke the
                // callback twice. The callback is read from lambda.value at call time, so the
                // latest one always runs.
                if (size != opened.intValue) {
                    opened.intValue = size
                    (lambda.value as Function1<Int, Unit>).invoke(size)
                }
            }
            25 -> {
                val active = this.arg0 as Function2<Any?, Any?, Unit>
                val f = this.arg1 as EditField
                val checked = (p0 as String)
                // Forwards the edited text, keyed by the field id.
                active.invoke(f.id, checked)
            }
            26 -> {
                val active = this.arg0 as VaultSection
                val f = this.arg1 as VaultGroup
                val it = (p0 as Int)
                // Builds the key as section id, group name and row id, joined by dashes, such as
                // a-b-c. The index must lie within f.items.
                return "${active.id}-${f.name}-${(f.items.get(it) as RowUi).id}"
            }
            27 -> {
                val colors = this.arg0 as ColorScheme
                val p = this.arg1 as ParcelableSnapshotMutableFloatState
                val scope = p0 as DrawScope
                // Fills the whole area with surfaceVariant, then covers a p.floatValue share of
                // the width from the left in primary. The value is not clamped: 0.25 covers a
                // quarter.
                scope.drawRect(colors.surfaceVariant)
                val primary = (colors.primary)
                scope.drawRect(color = primary, size = Size(scope.size.width * p.floatValue, scope.size.height))
            }
            28 -> {
                val token = this.arg0 as VideoRun.Saved?
                val clip = this.arg1 as String?
                val failed = p0 as VideoRun
                // token wins over clip. token marks the run complete and saved, clip records an
                // error, and when both are null only resume is cleared.
                return when {
                    token != null -> failed.copy(progress = 1f, saved = token)
                    clip != null -> failed.copy(error = clip)
                    else -> failed.copy(resume = null)
                }
            }
            else -> {
                // Every classId not matched above lands here and hands ShellSheetLambda5(6),
                // holding ux, to sizes.change for the selected entry.
                val sizes = this.arg0 as Videos
                val selected = this.arg1 as String
                val ux = (p0 as Float)
                val change = ShellSheetLambda5(6).apply {
                    this.arg0 = ux
                }
                sizes.change(selected, change)
            }
        }
        // Branches without their own return reach this line and yield Unit.
        return Unit
    }
}
