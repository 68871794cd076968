/*
 * Builds one dismiss callback for two screens. Each constructor packs its arguments into the
 * untyped slots f0 to f7 with a classId, and invoke casts them back by that id. Both branches then
 * close only the first matching layer.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState

import com.alvitec.app.Wiring
import com.alvitec.app.browser.Prompts
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.video.VideoRun
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.SignInLine

import kotlinx.coroutines.Job

// Dismiss action shared by the sign-in line (0) and the page prompts (1); each
// closes only the topmost open layer.
	private class LiveFillDismissAction(
	private val classId: Int,
	private val f0: Any?,
	private val f1: Any?,
	private val f2: MutableState<*>,
	private val f3: Any?,
	private val f4: Any?,
	private val f5: Any?,
	private val f6: Any?,
	private val f7: Any?,
	) : () -> Unit {
	/**
	 * The prompt form uses classId 1. Here ui goes into f1 and asking into f2, so the slot order
	 * differs from the parameter order.
	 */
	constructor(ask: Prompts.AppAsk?, asking: MutableState<Prompts.Asking?>, ui: PageVaultUi, line: LineState?, input: LineState?, tab: Tab, line1: VideoRun?, wiring: Wiring) :
			this(1, ask, ui, asking, line, input, tab, line1, wiring)

	/**
	 * The sign-in form uses classId 0, and its slots follow the parameter order.
	 */
	constructor(offer: SignInLine.Offer?, state: TabState, working: MutableState<SignInLine.Working?>, job: MutableState<Job?>, line: MutableState<LineState?>, input: MutableState<LineState?>, ended: MutableState<SignInLine.Ended?>, commit: MutableState<String?>) :
			this(0, offer, state, working, job, line, input, ended, commit)

	override fun invoke() {
		when (classId) {
	0 -> {
		// These casts hold only because each slot was filled by the matching constructor.
		val offer = f0 as SignInLine.Offer?
		val tabState = f1 as TabState
		val working = f2 as MutableState<SignInLine.Working?>
		val job = f3 as MutableState<Job?>
		val line = f4 as MutableState<LineState?>
		val input = f5 as MutableState<LineState?>
		val ended = f6 as MutableState<SignInLine.Ended?>
		val commit = f7 as MutableState<String?>
		when {
			// Nothing is dismissed while a save or a job is running.
			working.value != null -> Unit
			job.value != null -> Unit
			line.value != null -> line.value = null
			input.value != null -> input.value = null
			ended.value != null -> ended.value = null
			// When only an offer remains, dismissing records the current url in commit instead of
			// clearing the offer.
			offer != null -> commit.value = tabState.url
				}
	}
else -> {
		val ask = f0 as Prompts.AppAsk?
		val ui = f1 as PageVaultUi
		val asking = f2 as MutableState<Prompts.Asking?>
		val line = f3 as LineState?
		val input = f4 as LineState?
		val tab = f5 as Tab
		val line1 = f6 as VideoRun?
		val wiring = f7 as Wiring
		// The topmost layer answers first: an open prompt, then an app ask,
		// then the vault line, then the tab's own lines.
		when {
			asking.value != null -> asking.value!!.decline()
			ask != null -> ask.stay()
			ui.line != null -> ui.onLine()
			// This is reference equality, so it matches when the same LineState object, or null,
			// was passed as both line and input.
			line === input -> tab.forgetMissed()
			// This matches only when line equals the line built from the running video, and then
			// dismisses that video by its id.
			line1 != null && line == videoLine(line1) -> wiring.videos.dismiss(line1.id)
				}
	}
}
	}

}
