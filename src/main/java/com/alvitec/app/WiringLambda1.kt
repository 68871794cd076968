/*
 * Dispatches on classId to one of many small handlers that share the Wiring object graph. Each
 * handler casts its untyped input to the one type it expects, and the wrong type throws
 * ClassCastException. Some branches compute a value: a site's registrable domain, a list of vault
 * apps, a boolean or an approval. The others change settings, memory, browser, shell or task state
 * and return Unit. The two lifecycle branches register cleanup in the Compose effect scope they
 * receive.
 */
package com.alvitec.app

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.alvitec.app.ui.ShellRequests
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.core.agents.TaskApproval
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.memory.Origin
import com.alvitec.core.request.Action
import com.alvitec.core.request.CommandCall
import com.alvitec.core.request.PageRef
import com.alvitec.core.shell.Place
import com.alvitec.core.system.Qa
import com.alvitec.core.system.SettingId
import com.alvitec.core.system.StartIntro
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Shortcut
import com.alvitec.core.vault.VaultApp
import com.alvitec.core.voice.DirectCommand
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * classId is fixed at construction, so each instance always runs the same branch of invoke.
 */
class WiringLambda1(val classId: Int) : (Any?) -> Any? {
    /**
     * Only the secondary constructor fills this in; invoke throws NullPointerException if it is
     * still null.
     */
    public var wiring: Wiring? = null

    public constructor(wiring: Wiring, classId: Int) : this(classId) {
        this.wiring = wiring
    }
    override fun invoke(input: Any?): Any? {
        val wiring = wiring!!
        return when (classId) {
            0 -> {
                val json = input as JsonObject
                // Takes the explicit "url" field first, else the current URL of the tab named by
                // "tab"; an unknown tab or no URL makes the whole result null.
                val url = (json["url"] as? JsonPrimitive)?.content ?: (json["tab"] as? JsonPrimitive)?.content?.let { wiring.browser.tab(it) }?.state?.value?.url
                // Registrable domain of the page, or the bare host for IP addresses
                url?.let {
                    try {
                        it.toHttpUrl()
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }?.takeIf { it.host != "pdf.viewer.example" }?.let { it.topPrivateDomain() ?: it.host }
            }
            1 -> {
                val shortcuts = input as List<Shortcut>
                val memory = wiring.memory
                // Every shortcut becomes an Open action on its URL, keyed by its title.
                val offers = shortcuts.map {
                    it.title.orEmpty() to Action(Action.Kind.Open, it.url, null, null)
                }
                // All offers are written in one transaction, and the list is reloaded only
                // afterwards, so observers see the whole batch at once.
                memory.db.transaction {
                    offers.forEach { (title, action) -> memory.addOffer(title, action, Origin.Model) }
                }
                memory.offerList.value = memory.loadOffers()
                Unit
            }
            2 -> {
                // Only Login items count; their site entries form the set of signed-in sites.
                val logins = (input as List<ItemMeta>).filter {
                        meta ->
                    meta.kind == Kind.Login
                }
                val signedIn = logins.flatMap {
                        item ->
                    item.sites.map {
                            site ->
                        site.site
                    }
                }.toSet()
                val apps = wiring.apps
                // An app with several launcher activities appears once after distinct. It is kept
                // only if it is listable and one of its sites is signed in, and a null linkApp
                // drops it.
                apps.pm.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                    PackageManager.MATCH_ALL
                ).asSequence()
                    .map { it.activityInfo.packageName }
                    .distinct()
                    .filter(apps::listable)
                    .filter { pkg ->
                        apps.verifiedSites(pkg).any { it in signedIn }
                    }
                    .mapNotNull {
                        runCatching { apps.app(it) }.getOrNull()
                    }
                    .sortedBy {
                        // Lowercasing makes the order case-insensitive.
                        it.name.lowercase()
                    }
                    .toList()
                    .map { app -> VaultApp(app.name, app.pkg) }
            }
            3 -> wiring.appCommands.say(input as String)
            4 -> {
                val said = input as String
                val body = DirectParts(wiring.asking.body as Records)
                var handled = false
                if (body.url.directCommands.value) {
                    // Normalizes the utterance: lowercase, apostrophes removed, any other run of
                    // non-alphanumerics turned into one space. For example "Go, back!" becomes
                    // [go, back].
                    val words = Pattern.compile("[^a-z0-9]+")
                        .matcher(said.lowercase(Locale.ROOT).replace("'", ""))
                        .replaceAll(" ")
                        .trim()
                        .split(' ')
                        .filter { it.isNotEmpty() }
                    var rest = words
                    // Strip one leading and one trailing filler phrase per round until nothing changes
                    while (true) {
                        // A particle is stripped only if at least one word would remain, because
                        // rest must be strictly longer than the particle.
                        val leading = DirectCommand.LEADING.firstOrNull {
                                particle ->
                            rest.size > particle.size && rest.subList(0, particle.size) == particle
                        }
                        var stripped = if (leading != null) rest.drop(leading.size) else rest
                        val trailing = DirectCommand.TRAILING.firstOrNull {
                                particle ->
                            stripped.size > particle.size && stripped.subList(stripped.size - particle.size, stripped.size) == particle
                        }
                        if (trailing != null) {
                            stripped = stripped.dropLast(trailing.size)
                        }
                        // When a round removes nothing, the remaining words are the candidate
                        // phrase. An unknown phrase leaves the loop with handled false.
                        if (stripped == rest) {
                            val phrase = stripped.joinToString(" ")
                            val found = DirectCommand.entries.firstOrNull {
                                    entry ->
                                phrase in entry.phrases
                            } ?: break
                            // A matched command runs only when the headers are hidden and the page
                            // has both a tab and a URL. Otherwise the loop ends and the utterance
                            // counts as unhandled.
                            val page = body.body.invoke()
                            val pageUrl = page.url
                            if (!body.headers.shown.value && page.tab != null && pageUrl != null) {
                                val timeline = Qa.timeline
                                if (timeline.on) {
                                    timeline.record(
                                        "direct",
                                        buildJsonObject {
                                            put("command", found.name.lowercase(Locale.ROOT))
                                        },
                                        false
                                    )
                                }
                                // The original, unnormalized utterance is passed along as the only
                                // entry of the said list.
                                body.method.run(
                                    found.command, CommandCall(
                                        found.said,
                                        found.query,
                                        null,
                                        PageRef(pageUrl, page.title.orEmpty(), page.tab),
                                        listOf(said)
                                    )
                                )
                                // tryEmit never suspends, so the notice can be dropped if the flow
                                // cannot take it.
                                if (body.url.directNotice.value) body.tags.tryEmit(found)
                                handled = true
                            }
                            break
                        }
                        rest = stripped
                    }
                }
                // Returning false lets the caller treat the utterance some other way.
                handled
            }
            5 -> {
                // Blank speech is not sent, and a failed trySend is silently ignored.
                val spoken = input as String
                val trimmed = spoken.trim()
                if (trimmed.isNotEmpty()) {
                    wiring.asking.hearing.thoughts.trySend(trimmed)
                }
                Unit
            }
            6 -> {
                val id = input as String
                val browser = wiring.browser
                // An unknown tab id does nothing.
                val tab = browser.tab(id)
                tab?.let(browser::show)
                Unit
            }
            7 -> wiring.browser.showPage(input as String)
            8 -> wiring.shell.showItem(input as String)
            9 -> {
                val appCommands = wiring.appCommands
                val shellRequests = wiring.shell
                val id = input as String
                // Matches the enum constant name exactly, and an unrecognized id does nothing.
                val setting = SettingId.entries.firstOrNull { it.name == id }
                when (setting) {
                    null -> {}
                    SettingId.History -> shellRequests.place(Place.History)
                    SettingId.Downloads -> shellRequests.place(Place.Downloads)
                    SettingId.PrivateSession -> {
                        val privateSession = wiring.privateSession
                        // Toggles the session based on the browser's current private flag.
                        if (wiring.browser.privateSession.value) privateSession.end() else privateSession.start()
                    }
                    // true means export and false means import.
                    SettingId.BackupExport -> appCommands.backup(true)
                    SettingId.BackupImport -> appCommands.backup(false)
                    else -> shellRequests.shows.tryEmit(ShellRequests.Show.Setting(setting))
                }
                Unit
            }
            10 -> {
                val spoken = input as String
                wiring.shell.showWritten(spoken)
            }
            11 -> {
                (input as String).toLongOrNull()?.let { id ->
                    wiring.shell.shows.tryEmit(ShellRequests.Show.Wish(id))
                }
                Unit
            }
            // An unknown task gives false, the same as an inactive one.
            12 -> wiring.tasks.state(input as String)?.active == true
            13 -> {
                (wiring.vaultAgentTools.dir as Stores).run {
                    // The "task:" + id owner key matches the one used to look up approvals in
                    // branch 15.
                    revokeOwner("task:${input as String}")
                }
                Unit
            }
            14 -> {
                val id = input as String
                val taskWork = wiring.taskWork
                val shownTab = wiring.browser.shown.value?.id
                val taskTab = taskWork.tab(id)
                // Shows the task only if it has no tab, or if its tab is the one on screen. With
                // task tab t2 and shown tab t1, nothing changes.
                if (taskTab == null || shownTab == taskTab) {
                    taskWork.shown.value = id
                }
                Unit
            }
            // Returns the first open approval owned by this task, or null if there is none.
            15 -> wiring.signInApprovals.open.value.firstOrNull {
                    item ->
                item.owner == "task:${input as String}"
            }?.let { TaskApproval(it.id, it.text) }
            16 -> wiring.appCommands.say(input as String)
            17 -> wiring.browser.tab(input as String) != null
            18 -> wiring.appCommands.say(input as String)
            19 -> {
                val row = input as AfterImportRow
                val afterImport = wiring.afterImport
                val state = afterImport.state.value
                // Row id "tidy" clears tidy, and any other id (the export file's row) clears the
                // file. The result is saved over the current state value.
                when {
                    row.id == "tidy" -> afterImport.save(state.copy(tidy = false))
                    else -> afterImport.save(state.copy(file = null))
                }
                Unit
            }
            20 -> wiring.settingsIndex.refresh()
            21 -> {
                // Looks the provider up by display title. The key is stored first, then the live
                // value is updated. An unknown title changes nothing.
                SearchProvider.entries.firstOrNull {
                        provider ->
                    provider.title == input as String
                }?.let {
                    wiring.settings.put("search_provider", it.key)
                    wiring.settings.provider.value = it
                }
                Unit
            }
            22 -> {
                (input as RowUi).id.toLongOrNull()?.let(wiring.wishes::drop)
                Unit
            }
            23 -> {
                val show = input as Boolean
                // true selects the short intro and false turns it off. The choice is stored and
                // then published.
                val intro = if (show) StartIntro.Short else StartIntro.Off
                wiring.settings.put("start_intro", intro.key)
                wiring.settings.introValue.value = intro
                Unit
            }
            24 -> wiring.shell.open(input as String, false)
            25 -> wiring.voice.permission(input as Boolean)
            26 -> {
                val go = input as Boolean
                // false does nothing.
                if (go) wiring.whereabouts.refresh()
                Unit
            }
            27 -> {
                val lifecycle = input as LifecycleResumePauseEffectScope
                // Each resume starts a new storage watcher and refreshes the settings index. The
                // watcher is cancelled on pause or dispose, so at most one runs at a time.
                val refresh = wiring.scope.launch {
                    wiring.watchStorage()
                }
                wiring.settingsIndex.refresh()
                lifecycle.onPauseOrDispose {
                    refresh.cancel()
                }
            }
            else -> {
                // Any other classId lands here and needs a DisposableEffectScope.
                val lifecycle = input as DisposableEffectScope
                // The flag is read once, so dispose undoes exactly what this call did, even if
                // secretsOnScreen changes in between.
                val hide = wiring.secretsOnScreen
                if (hide) wiring.screenReader.hide(true)
                lifecycle.onDispose {
                    if (hide) wiring.screenReader.hide(false)
                }
            }
        }
    }
}

/**
 * The parts a direct voice command goes through, as the ask pipeline's request record holds them
 * (Parts' wiring constructor): the settings, the page on screen, the settings sheet, the commands
 * and the flow of notices of commands run.
 */
@Suppress("UNCHECKED_CAST")
private class DirectParts(record: Records) {
    val url = record.url as com.alvitec.core.system.Settings
    val body = record.body as () -> com.alvitec.core.shell.Over
    val headers = record.headers as com.alvitec.core.shell.SheetPort
    val method = record.method as Commands
    val tags = record.tags as kotlinx.coroutines.flow.MutableSharedFlow<Any>
}
