/*
 * Binds three screens to live app state held by Wiring: theme settings, per-purpose usage totals
 * and a written page. Each composable collects flows in a lifecycle-aware way, reduces them to a
 * plain state object that its screen draws, and passes remembered lambdas that send user actions
 * back into Wiring. LiveUsage refreshes the usage figures once on entry, then groups feature usage
 * by purpose before formatting it. LiveWritten opens the page on entry and reloads it from the
 * store whenever the store's change counter moves.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.screens.PurposeRowState
import com.alvitec.app.ui.screens.ThemeScreen
import com.alvitec.app.ui.screens.ThemeState
import com.alvitec.app.ui.screens.UsageScreen
import com.alvitec.app.ui.screens.UsageState
import com.alvitec.core.modes.PurposeUse
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.Purpose
import com.alvitec.core.system.StartIntro

@Composable
fun LiveTheme(wiring: Wiring) {
    val settings = wiring.settings
    val themeState = settings.theme.collectAsStateWithLifecycle()
    val theme = themeState.value
    val brightness = brightness(theme)
    // An explicit Light or Dark choice decides the flag directly. System defers to the device
    // setting, which is read again on each recomposition.
    val dark =
        when (brightness) {
            Brightness.Light -> false
            Brightness.Dark -> true
            Brightness.System -> androidx.compose.foundation.isSystemInDarkTheme()
        }
    val intro by settings.startIntro.collectAsStateWithLifecycle()
    val state =
        ThemeState(
            choice = themeChoice(theme),
            brightness = brightness,
            dark = dark,
            intro = intro != StartIntro.Off,
        )
    ThemeScreen(
        state = state,
        onBrightness = remember(wiring, brightness) { { value -> wiring.setBrightness(value, brightness) } },
        onTheme = remember(wiring, themeState) { { value -> wiring.setTheme(value, themeState.value) } },
        onReplay = remember(wiring) { { wiring.replayIntro() } },
    )
}

@Composable
fun LiveUsage(
    wiring: Wiring,
) {
    val me by wiring.spend.me.collectAsStateWithLifecycle()
    val meValue = me
    // Runs refreshMe once when LiveUsage enters composition, not on every recomposition. Until me
    // is non-null, purposes stays null.
    LaunchedEffect(Unit) { wiring.refreshMe() }
    val purposes =
        meValue?.let { m ->
            m.features
                .groupBy { Feature.of(it.feature)?.purpose ?: it.feature }
                .map { (purpose, uses) ->
                    val tag = purpose as? String
                    val key = purpose as? Purpose
                    PurposeUse(
                        purpose = key,
                        tag = tag,
                        calls = uses.sumOf { it.calls },
                        inputTokens = uses.sumOf { it.inputTokens },
                        cachedTokens = uses.sumOf { it.cachedTokens },
                        outputTokens = uses.sumOf { it.outputTokens },
                        costUsd = uses.sumOf { it.costUsd },
                        unknownCost = uses.sumOf { it.unknownCost },
                    )
                }.sortedWith(compareBy<PurposeUse> { it.inputTokens }.thenBy { it.tag })
                .map { row ->
                    val labelPair =
                        when (row.purpose) {
                            Purpose.Asking -> Pair("auto_awesome", "Asking")
                            Purpose.Summaries -> Pair("article", "Summaries and answers")
                            Purpose.Translation -> Pair("translate", "Translation")
                            Purpose.WebResearch -> Pair("travel_explore", "Web research")
                            Purpose.AgentTasks -> Pair("smart_toy", "Agent tasks")
                            Purpose.Passwords -> Pair("key", "Organizing passwords")
                            Purpose.SecurityChecks -> Pair("shield", "Security checks")
                            Purpose.SignIn -> Pair("password", "Sign-in and filling")
                            Purpose.Feedback -> Pair("feedback", "Feedback")
                            Purpose.Memory -> Pair("psychology", "Memory")
                            Purpose.JudgingSpeech -> Pair("mic", "Judging speech")
                            // Unmapped features show their own name, or "Other" when the tag is
                            // null.
                            null -> Pair("label", row.tag ?: "Other")
                        }
                    val cache =
                        if (row.inputTokens > 0 && row.cachedTokens > 0) {
                            ", ${row.cachedTokens * 100 / row.inputTokens}% cached"
                        } else {
                            ""
                        }
                    val unpriced =
                        if (row.unknownCost > 0) " · ${row.unknownCost} not priced" else ""
                    val calls = if (row.calls == 1) "1 call" else "${row.calls} calls"
                    val inputTokens = tokens(row.inputTokens)
                    val outputTokens = tokens(row.outputTokens)
                    val meta = "$calls · $inputTokens tokens in$cache · $outputTokens out$unpriced"
                    val money = row.costUsd
                    val text =
                        when {
                            // Cost thresholds: 0.0004 shows "<$0.001", 0.0456 shows "$0.046" and
                            // 1.234 shows "$1.23". Locale.US keeps a dot as the decimal separator.
                            money <= 0.0 -> "$0"
                            money < 0.001 -> "<$0.001"
                            money < 0.1 -> "$${"%.3f".format(java.util.Locale.US, money)}"
                            else -> "$${"%.2f".format(java.util.Locale.US, money)}"
                        }
                    PurposeRowState(labelPair.first, labelPair.second, meta, text)
                }
        }
    val state =
        UsageState(
            total = accountState(wiring, meValue),
            purposes = purposes,
        )
    UsageScreen(state)
}

/** Shows a written page under a line with the time it was written and the writer's failure. */
@Composable
fun LiveWritten(
    wiring: Wiring,
    id: String,
    modifier: Modifier = Modifier,
) {
    val written = wiring.written
    val writer = written.writer
    val store = written.store
    val pages by writer.pages.collectAsStateWithLifecycle()
    val generation by store.changes.collectAsStateWithLifecycle()
    val textSizes by written.textSizes.collectAsStateWithLifecycle()
    // Keying on generation makes each emission of store.changes re-read the page from the store.
    val page = remember(id, generation) { store.get(id) }
    LaunchedEffect(id) { written.open(id) }
    // Nothing is drawn while the store has no page. The effect above is already registered, so
    // open still runs for this id.
    if (page == null) return
    // The failure line is only asked for while the writer still lists this page.
    val running = pages.firstOrNull { it.id == id }
    val failed = if (running != null) written.writer.failure(id) else null
    // The scroll position starts from the value saved for this id, or 0 if none was saved.
    // rememberScroll writes each new offset back through saveScroll under the same id.
    RenderedPage(
        renderer = written.renderer,
        id = id,
        line = page.writtenAt + "·" + failed,
        textSize = textSizes,
        modifier = modifier,
        scrollY = written.scrolls[id] ?: 0,
        rememberScroll = remember(written, id) { { y: Int -> written.saveScroll(id, y) } },
        refresh = remember(written) { { written.refresh(it) } },
        leave = remember(wiring) { { wiring.shell.back() } },
    )
}
