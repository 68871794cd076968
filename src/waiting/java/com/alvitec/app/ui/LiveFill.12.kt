/*
 * Turns user actions in the browser UI into updates of Compose state: vault fills, regenerated
 * passwords, sign-ins, the page's site name and the status line of a video download. Each sign-in
 * function writes its state in a fixed order and then launches one coroutine whose job replaces
 * the previous one in signInJob. The sign-in callbacks report progress by rewriting line, and the
 * result goes into ended once the vault call returns.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.app.video.VideoRun
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.vault.JavaCrypto
import com.alvitec.core.vault.PasswordRules
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.internal.canParseAsIpAddress
import okhttp3.internal.publicsuffix.PublicSuffixDatabase

/** Makes [focus] the field in use, then runs [fill] in [scope]. */
internal fun rememberPageVaultFill(
    scope: CoroutineScope,
    shell: MutableState<FieldFocus?>,
    wiring: Wiring,
    vaultItem: MutableState<String?>,
    focus: FieldFocus,
    fill: (Wiring) -> Unit,
) {
    // The field is marked in use before the coroutine starts, so it is already set when fill runs;
    // vaultItem is cleared only after fill returns.
    shell.value = focus
    scope.launch {
        fill(wiring)
        vaultItem.value = null
    }
}

/** Another password with the same options. */
internal fun regeneratePassword(generator: GeneratorState): GeneratorState =
    generator.copy(
        password = JavaCrypto.password(
            PasswordRules(generator.length, generator.digits, generator.symbols),
        ),
    )

/** Starts signing in to the tab's page with the saved [item], stopping any sign-in under way. */
internal fun signIn(
    title: Array<String>,
    wiring: Wiring,
    scope: CoroutineScope,
    tab: Tab,
    signInJob: MutableState<Job?>,
    signingItem: MutableState<String?>,
    signingNew: MutableState<Pair<String, String>?>,
    ended: MutableState<SignInLine.Ended?>,
    line: MutableState<SignInLine?>,
    source: VaultSource,
    prompt: MutableState<String?>,
    item: String,
) {
    // Only index 0 of title is written; the caller reads the heading from that slot.
    title[0] = "Sign in to " + pageSite(tab)
    // Cancelling the older job first stops its step callbacks and its result from overwriting line
    // and ended for this new sign-in.
    signInJob.value?.cancel()
    // signingItem and signingNew are exclusive: a saved item clears the new-account pair, and
    // signInWith does the reverse.
    signingItem.value = item
    signingNew.value = null
    ended.value = null
    // If the vault has no such item, who is empty and the working line shows only the steps.
    val who = wiring.vault.item(item)?.let { SignInLine.who(it) } ?: ""
    line.value = SignInLine.Working(who, "")
    signInJob.value = scope.launch {
        // If the job is cancelled before signIn returns, ended stays null.
        ended.value = wiring.vault.signIn(tab, item, source, prompt) { step ->
            line.value = SignInLine.Working(who, step)
        }
    }
}

/** Starts signing in to [site] with [account], which has no saved item yet. */
internal fun signInWith(
    title: Array<String>,
    scope: CoroutineScope,
    signInJob: MutableState<Job?>,
    signingItem: MutableState<String?>,
    signingNew: MutableState<Pair<String, String>?>,
    ended: MutableState<SignInLine.Ended?>,
    line: MutableState<SignInLine?>,
    wiring: Wiring,
    tab: Tab,
    source: VaultSource,
    site: String,
    account: String,
) {
    title[0] = "Sign in to $site"
    signInJob.value?.cancel()
    signingItem.value = null
    signingNew.value = Pair(site, account)
    ended.value = null
    // Filled in once the sign-in names who it is for.
    var who = ""
    line.value = SignInLine.Working("", "")
    signInJob.value = scope.launch {
        // A step that names no one keeps the last known name, so who only moves from empty to a
        // name.
        ended.value = wiring.vault.signInWith(tab, site, account, source) { name, step ->
            who = name ?: who
            line.value = SignInLine.Working(who, step)
        }
    }
}

/** The registrable domain of the tab's page, or its host when there is none or it is an IP
 * address; "this page" for the built-in PDF viewer and addresses that don't parse. */
internal fun pageSite(tab: Tab): String {
    val url = tab.state.value.url
    var site: String? = null
    val parsed = url.toHttpUrlOrNull()
    if (parsed != null) {
        val host = parsed.host
        if (host != "pdf.viewer.example") {
            if (!host.canParseAsIpAddress()) {
                // For example, host "mail.example.co.uk" gives "example.co.uk"; a null result,
                // such as for a bare public suffix, falls back to the host.
                site = PublicSuffixDatabase.get().getEffectiveTldPlusOne(host)
            }
            if (site == null) {
                site = host
            }
        }
    }
    // Addresses that don't parse as http or https reach this line with site still null.
    return site ?: "this page"
}

/** A short line for an address bar: no "https://", leading "www." or trailing slash. */
fun shownAddress(url: String): String =
    url.removePrefix("https://").removePrefix("www.").removeSuffix("/")

/** The line a video gets while it is being downloaded, and the one it is left with. */
fun videoLine(download: VideoRun): LineState = when {
    // done is a fraction, and the percentage truncates it: 0.427 shows as 42%. When done is null,
    // the line ends in an ellipsis instead.
    download.running -> LineState(
        text = "Downloading video" + (download.done?.let { " · " + (it.toFloat() * 100).toInt() + "%" } ?: "\u2026"),
        icon = "download", action = "Stop",
        kind = LineKind.Running, name = download.name,
    )
    // Branch order matters: a running download wins over any saved file or failure recorded on the
    // same VideoRun.
    download.saved != null -> {
        val saved = download.saved
        LineState(
            text = "Saved ${saved!!.name}", icon = "download_done", action = "Open",
            kind = LineKind.Result,
            name = if (download.private) "Stays after this session" else null,
        )
    }
    // The failure text is shown as is, and the final branch covers a run with no result and no
    // failure.
    download.failure != null -> LineState(download.failure!!, icon = "error")
    else -> LineState("Stopped downloading the video", icon = "download")
}
