/*
 * Runs three backup flows through Android's document pickers: saving a backup as a zip file,
 * saving passwords as JSON after a confirm dialog, and reading a backup that is then confirmed in
 * a dialog. Each composable remembers a composition coroutine scope and one or two state holders,
 * then registers an activity-result launcher whose callback receives those holders along with
 * onAction. After that it either starts a one-time effect or shows PrDialog, depending on that
 * state. The rememberedValue reads are positional, so they must keep their order. When its group
 * ends, each composable installs a restart block that captures wiring and onAction. The live
 * screens that join the wiring to the screens follow, each section under its own note.
 */
@file:Suppress("EXPOSED_PROPERTY_TYPE")
@file:OptIn(InternalComposeApi::class)

package com.alvitec.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.alvitec.app.Wiring
import com.alvitec.app.vault.VaultClipboard
import com.alvitec.app.WiringLambda6
import com.alvitec.app.ui.kit.loweredLaunchedEffect
import com.alvitec.app.ui.kit.loweredLauncher
import com.alvitec.app.ui.kit.loweredPrDialog
import java.lang.invoke.VarHandle
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.SmallIcon
import com.alvitec.app.ui.screens.FindUi
import com.alvitec.app.ui.screens.LoadErrorUi
import com.alvitec.app.ui.screens.PageRowUi
import com.alvitec.app.ui.screens.PageScreen
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.WarningState
import com.alvitec.core.browser.BandSlide
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import androidx.compose.ui.Modifier
import com.alvitec.app.ui.screens.PurposeRowState
import com.alvitec.app.ui.screens.ThemeScreen
import com.alvitec.app.ui.screens.ThemeState
import com.alvitec.app.ui.screens.UsageScreen
import com.alvitec.app.ui.screens.UsageState
import com.alvitec.core.modes.PurposeUse
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.Purpose
import com.alvitec.core.system.StartIntro
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.alvitec.app.ui.kit.KitSheet
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.screens.AccountScreen
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.app.ui.screens.AppsScreen
import com.alvitec.app.ui.screens.DeveloperScreen
import com.alvitec.app.qa.PhoneReset
import com.alvitec.core.browser.AppChoice
import com.alvitec.core.browser.LinkApp
import android.graphics.BitmapFactory
import android.os.Build
import android.text.format.Formatter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.alvitec.app.browser.SavedFile
import com.alvitec.app.browser.SavedFiles
import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.label
import com.alvitec.app.ui.screens.ApplyUi
import com.alvitec.app.ui.screens.DownloadsScreen
import com.alvitec.app.ui.screens.DownloadsState
import com.alvitec.app.ui.screens.FeedbackScreen
import com.alvitec.app.ui.screens.FeedbackState
import com.alvitec.app.ui.screens.ProcessLine
import com.alvitec.app.ui.screens.ShotUi
import com.alvitec.core.system.FeedbackView
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import com.alvitec.app.ui.screens.OrganizeScreen
import com.alvitec.app.ui.screens.OrganizeState
import com.alvitec.app.ui.screens.ProcessLine.Note
import com.alvitec.app.ui.screens.ProcessLine.Working
import com.alvitec.core.trails.OrganizeStatus.Applying
import com.alvitec.core.trails.OrganizeStatus.Changing
import com.alvitec.core.trails.OrganizeStatus.Ended
import com.alvitec.core.trails.OrganizeStatus.Looking
import com.alvitec.core.trails.OrganizeStatus.Ready
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.EditGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.focus.FocusRequester
import com.alvitec.app.ui.kit.AskField
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.ChoicesKt
import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.net.toUri
import com.alvitec.app.qa.VersionTaps
import com.alvitec.app.ui.kit.Whens
import com.alvitec.app.ui.screens.SettingsScreen
import com.alvitec.app.ui.screens.SettingsState
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.modes.Mode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.material3.Surface
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.app.ui.screens.PressMenu
import com.alvitec.app.ui.screens.PressUi
import com.alvitec.core.custom.Writer
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.viewinterop.AndroidView
import com.alvitec.app.custom.Renderer
import com.alvitec.app.wiring
import com.alvitec.core.browser.PageDialog
import android.app.KeyguardManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.alvitec.core.agents.TaskRun
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.TaskView
import com.alvitec.core.agents.Tasks
import com.alvitec.core.translate.Wishes
import com.alvitec.core.vault.FillResult
import com.alvitec.core.vault.Slot
import java.io.InputStream
import java.io.OutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import androidx.core.content.ContextCompat
import com.alvitec.app.ui.screens.AccountState
import com.alvitec.app.voice.ModelStatus
import com.alvitec.core.modes.Me
import com.alvitec.core.modes.UtcDate
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.items
import com.alvitec.core.vault.offer
import com.alvitec.core.vault.people
import com.alvitec.core.vault.settle
import com.alvitec.core.voice.PauseReason
import com.alvitec.core.voice.VoiceState
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import androidx.compose.runtime.snapshotFlow
import com.alvitec.app.ui.kit.FillOption
import com.alvitec.app.ui.kit.FillStripState
import com.alvitec.app.ui.screens.GeneratorDialog
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.FillChoice
import com.alvitec.core.vault.FillChoices
import com.alvitec.core.vault.Holds
import com.alvitec.core.vault.Slots
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import com.alvitec.app.video.VideoRun
import com.alvitec.core.vault.JavaCrypto
import com.alvitec.core.vault.PasswordRules
import com.alvitec.core.vault.VaultSource

// Composable lambdas held as singletons, and the backup and password export/import dialogs.

@JvmField
val lambda_2131218229 = ComposableLambdaImpl(-2131218229, false, WiringLambda6(3))

/**
 * Each of these fields is built once, when the file's class loads, and always holds the same
 * instance, so passing one into a composable never counts as a changed argument.
 */
@JvmField
val lambda1181948185 = ComposableLambdaImpl(1181948185, false, WiringLambda6(4))

@JvmField
val lambda_655788622 = ComposableLambdaImpl(-655788622, false, WiringLambda6(5))

@JvmField
val lambda_1882527961 = ComposableLambdaImpl(-1882527961, false, WiringLambda6(6))

@JvmField
val lambda743582906 = ComposableLambdaImpl(743582906, false, WiringLambda6(7))

@JvmField
val lambda2122885594 = ComposableLambdaImpl(2122885594, false, WiringLambda6(8))

@JvmField
val lambda2133580517 = ComposableLambdaImpl(2133580517, false, WiringLambda6(9))

@JvmField
val lambda_1034810393 = ComposableLambdaImpl(-1034810393, false, WiringLambda6(10))

@JvmField
val lambda_1520165964 = ComposableLambdaImpl(-1520165964, false, WiringLambda6(11))

@JvmField
val lambda_692973487 = ComposableLambdaImpl(-692973487, false, WiringLambda6(12))

@JvmField
val lambda_598349730 = ComposableLambdaImpl(-598349730, false, WiringLambda6(13))

@JvmField
val lambda1944228310 = ComposableLambdaImpl(1944228310, false, WiringLambda6(14))

@JvmField
val lambda_1568225155 = ComposableLambdaImpl(-1568225155, false, WiringLambda6(15))

@JvmField
val lambda313991510 = ComposableLambdaImpl(313991510, false, WiringLambda6(16))

@JvmField
val lambda1383110031 = ComposableLambdaImpl(1383110031, false, WiringLambda6(17))

@JvmField
val lambda_582368431 = ComposableLambdaImpl(-582368431, false, WiringLambda6(18))

@Suppress("UNCHECKED_CAST")
fun ExportBackup(wiring: Wiring, onAction: (Any?) -> Unit, composer: Composer, changed: Int) {
	composer.startRestartGroup(-1186421831)
	// Each parameter gets a flag: 4 if wiring is a new instance and 2 if not, then 32 if onAction
	// is a new instance and 16 if not. For example, with the same wiring, a new onAction and
	// changed 0, dirty is 2 or 32, which is 34.
	val dirty = changed or (if (composer.changedInstance(wiring)) 4 else 2) or
		(if (composer.changedInstance(onAction)) 32 else 16)
	// The body may be skipped only when dirty and 0x13 equals 18. For changed 0 with both
	// arguments unchanged, 2 or 16 gives 18, so the body is skipped. Any new instance, or bit 0
	// set in changed, runs the body.
	if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
		val context = composer.consume(LocalContext)
		val empty = Composer.Empty
		// Remembering the scope keeps one coroutine scope for as long as this call stays in the
		// composition, so the launcher callback can start work that outlives one recomposition.
		var rememberedScope = composer.rememberedValue()
		if (rememberedScope === empty) {
			rememberedScope = createCompositionCoroutineScope(EmptyCoroutineContext, composer)
			composer.updateRememberedValue(rememberedScope)
		}
		val scope = rememberedScope as CoroutineScope
		var rememberedState = composer.rememberedValue()
		if (rememberedState === empty) {
			// pendingExport starts as null. It is shared with both the picker callback and the
			// effect, which is how data from the effect reaches the callback once a file is
			// chosen.
			rememberedState = mutableStateOf<Any?>(null)
			composer.updateRememberedValue(rememberedState)
		}
		val pendingExport = rememberedState as MutableState<Any?>
		val createDocument = CreateDocument("application/zip")
		// The fence makes the field writes to the new object visible before the object is shared.
		VarHandle.storeStoreFence()
		val actionBits = dirty and 0x70
		// actionBits equals 32 only when onAction was a new instance. In that case, or when the
		// scope or context instance changes, the callback is rebuilt so it never holds a stale
		// onAction.
		val resultChanged = (actionBits == 32) or composer.changedInstance(scope) or composer.changedInstance(context)
		var onResult = composer.rememberedValue()
		if (resultChanged || onResult === empty) {
			val callback = BackupFlowsLambda0(0)
			callback.function = onAction
			callback.scope = scope
			callback.state = pendingExport
			callback.context = context
			VarHandle.storeStoreFence()
			onResult = callback
			composer.updateRememberedValue(onResult)
		}
		// The launcher pairs the zip create-document contract with the remembered callback. The
		// callback receives the chosen Uri, or null if the picker is cancelled.
		val launcher = loweredLauncher(createDocument, onResult as (Uri?) -> Unit, composer, 0)
		// The effect object is rebuilt when wiring, onAction or the launcher changes. It captures
		// all three plus pendingExport.
		val effectChanged = ((dirty and 0xe) == 4 || composer.changedInstance(wiring)) or (actionBits == 32) or
			composer.changedInstance(launcher)
		var effect = composer.rememberedValue()
		if (effectChanged || effect === empty) {
			val export: suspend CoroutineScope.() -> Unit = { exportBackupZip(wiring, onAction, launcher, pendingExport) }
			effect = export
			composer.updateRememberedValue(effect)
		}
		// Because the key is Unit, the effect starts once when this call enters the composition. A
		// rebuilt effect object does not restart a coroutine that is already running.
		loweredLaunchedEffect(Unit, effect as suspend CoroutineScope.() -> Unit, composer, 6)
	} else {
		// A skipped body reads no remembered slots, so the previous slots and launcher stay in
		// place.
		composer.skipToGroupEnd()
	}
	// Lets the runtime re-invoke this composable when its scope is invalidated.
	val restartScope = composer.endRestartGroup()
	if (restartScope != null) {
		// Variant 0 is always used here. It captures the same two arguments so the runtime can
		// call the function again with them.
		val restart = BackupFlowsLambda1(0)
		restart.wiring = wiring
		restart.function = onAction
		VarHandle.storeStoreFence()
		restartScope.updateScope(restart)
	}
}

@Suppress("UNCHECKED_CAST")
fun ExportPasswords(wiring: Wiring, onAction: (Any?) -> Unit, composer: Composer, changed: Int) {
	composer.startRestartGroup(-405393462)
	val dirty = changed or (if (composer.changedInstance(wiring)) 4 else 2) or
		(if (composer.changedInstance(onAction)) 32 else 16)
	// Picks the restart block to install once the group is closed.
	val restartKind = run {
		if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
			val context = composer.consume(LocalContext)
			val empty = Composer.Empty
			var rememberedScope = composer.rememberedValue()
			if (rememberedScope === empty) {
				rememberedScope = createCompositionCoroutineScope(EmptyCoroutineContext, composer)
				composer.updateRememberedValue(rememberedScope)
			}
			val scope = rememberedScope as CoroutineScope
			var rememberedPassword = composer.rememberedValue()
			if (rememberedPassword === empty) {
				// The password text starts empty. It is shared by the dialog content, which edits
				// it, and the confirm action, which reads it.
				rememberedPassword = mutableStateOf("")
				composer.updateRememberedValue(rememberedPassword)
			}
			val password = rememberedPassword as MutableState<String>
			var rememberedPending = composer.rememberedValue()
			if (rememberedPending === empty) {
				rememberedPending = mutableStateOf<Any?>(null)
				composer.updateRememberedValue(rememberedPending)
			}
			val pendingJson: State<String?> = rememberedPending as MutableState<String?>
			val createDocument = CreateDocument("application/json")
			val actionBits = dirty and 0x70
			val wiringBits = dirty and 0xe
			// The result callback here also depends on wiring, unlike the backup export, because
			// wiring is captured as f3.
			val resultChanged = ((actionBits == 32) or composer.changedInstance(scope) or composer.changedInstance(context)) or
				(wiringBits == 4 || composer.changedInstance(wiring))
			var onResult = composer.rememberedValue()
			if (resultChanged || onResult === empty) {
				// The callback holds pendingJson as read-only State, so it can read the pending
				// export but is given no setter through this reference.
				val callback = BackupFlowsLambda0(2)
				callback.function = onAction
				callback.scope = scope
				callback.state = rememberedPending as MutableState<Any?>
				callback.wiring = wiring
				callback.context = context
				VarHandle.storeStoreFence()
				onResult = callback
				composer.updateRememberedValue(onResult)
			}
			val launcher = loweredLauncher(createDocument, onResult as (Uri?) -> Unit, composer, 0)
			// While an export is pending the dialog is not shown.
			if (pendingJson.value != null) {
				// Returning 3 skips all the dialog slots. The restart block is then built with
				// variant 3 instead of 4.
				return@run 3
			}
			var onDismiss = composer.rememberedValue()
			// The dismiss action captures only onAction, so it is rebuilt only when onAction is a
			// new instance.
			if (actionBits == 32 || onDismiss === empty) {
				val dismiss = BackupFlowsLambda4(2, onAction)
				onDismiss = dismiss
				composer.updateRememberedValue(onDismiss)
			}
			val scopeChanged = composer.changedInstance(scope)
			// The confirm action depends on wiring, scope, onAction and the launcher. A new
			// launcher instance forces a rebuild so the action never launches through a stale one.
			val confirmChanged = (wiringBits == 4 || composer.changedInstance(wiring)) or scopeChanged or
				(actionBits == 32) or composer.changedInstance(launcher)
			var onConfirm = composer.rememberedValue()
			if (confirmChanged || onConfirm === empty) {
				// The confirm action receives both the password state and the pendingJson holder,
				// so it can read the typed password and track the pending JSON before using the
				// launcher.
				val confirm = {
					scope.launch { exportPasswordsJson(onAction, launcher, wiring, password, pendingJson as MutableState<String?>) }
					Unit
				}
				onConfirm = confirm
				composer.updateRememberedValue(onConfirm)
			}
			val content: @Composable () -> Unit = { PasswordExportField(password) }
			VarHandle.storeStoreFence()
			// The content lambda is remembered under its own key, so the text field reading
			// password keeps its identity across recompositions.
			loweredPrDialog("Export passwords", onDismiss as () -> Unit, "Export", onConfirm as () -> Unit, "Cancel", null, null, false,
				content, composer, 100688262, 224)
		} else {
			composer.skipToGroupEnd()
		}
		// 4 is the result both when the dialog was shown and when the body was skipped.
		4
	}
	// endRestartGroup returns null when nothing in the body read state that could invalidate it.
	// In that case no restart block is needed.
	val restartScope = composer.endRestartGroup() ?: return
	val restart = BackupFlowsLambda1(restartKind)
	restart.wiring = wiring
	restart.function = onAction
	VarHandle.storeStoreFence()
	restartScope.updateScope(restart)
}

@Suppress("UNCHECKED_CAST")
fun ImportBackup(wiring: Wiring, onAction: (Any?) -> Unit, composer: Composer, changed: Int) {
	composer.startRestartGroup(342784682)
	val dirty = changed or (if (composer.changedInstance(wiring)) 4 else 2) or
		(if (composer.changedInstance(onAction)) 32 else 16)
	// Picks the restart block to install once the group is closed.
	val restartKind = run {
		if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
			val context = composer.consume(LocalContext)
			val empty = Composer.Empty
			var rememberedScope = composer.rememberedValue()
			if (rememberedScope === empty) {
				rememberedScope = createCompositionCoroutineScope(EmptyCoroutineContext, composer)
				composer.updateRememberedValue(rememberedScope)
			}
			val scope = rememberedScope as CoroutineScope
			var rememberedState = composer.rememberedValue()
			if (rememberedState === empty) {
				rememberedState = mutableStateOf<Any?>(null)
				composer.updateRememberedValue(rememberedState)
			}
			val importedBackup = rememberedState as MutableState<Map<*, *>?>
			// OpenDocument lets the user pick an existing file. Its callback receives the Uri, or
			// null if the picker is cancelled.
			val openDocument = OpenDocument()
			val actionBits = dirty and 0x70
			val resultChanged = (actionBits == 32) or composer.changedInstance(scope) or composer.changedInstance(context)
			var onResult = composer.rememberedValue()
			if (resultChanged || onResult === empty) {
				val callback = BackupFlowsLambda0(1)
				callback.function = onAction
				callback.scope = scope
				callback.context = context
				callback.state = importedBackup as MutableState<Any?>
				VarHandle.storeStoreFence()
				onResult = callback
				composer.updateRememberedValue(onResult)
			}
			val launcher = loweredLauncher(openDocument, onResult as (Uri?) -> Unit, composer, 0)
			val launcherChanged = composer.changedInstance(launcher)
			var effect = composer.rememberedValue()
			if (launcherChanged || effect === empty) {
				// Keyed on Unit, this effect starts once per entry into the composition and
				// captures only the launcher.
				val pick: suspend CoroutineScope.() -> Unit = { launchBackupPicker(launcher) }
				effect = pick
				composer.updateRememberedValue(effect)
			}
			loweredLaunchedEffect(Unit, effect as suspend CoroutineScope.() -> Unit, composer, 6)
			// Nothing to confirm until a backup has been read.
			val contents = importedBackup.value ?: return@run 1
			var onDismiss = composer.rememberedValue()
			if (actionBits == 32 || onDismiss === empty) {
				val dismiss = BackupFlowsLambda4(0, onAction)
				onDismiss = dismiss
				composer.updateRememberedValue(onDismiss)
			}
			val scopeChanged = composer.changedInstance(scope)
			// confirmChanged includes the contents map, so reading a different backup rebuilds the
			// confirm action around the new map.
			val confirmChanged = ((dirty and 0xe) == 4 || composer.changedInstance(wiring)) or scopeChanged or
				composer.changedInstance(contents) or composer.changedInstance(context) or (actionBits == 32)
			var onConfirm = composer.rememberedValue()
			if (confirmChanged || onConfirm === empty) {
				// The confirm action gets both the contents map and its holder importedBackup,
				// along with wiring, context, scope and onAction.
				val confirm = {
					scope.launch { restoreBackup(wiring, context, contents, importedBackup, onAction) }
					Unit
				}
				onConfirm = confirm
				composer.updateRememberedValue(onConfirm)
			}
			var onCancel = composer.rememberedValue()
			if (actionBits == 32 || onCancel === empty) {
				// The cancel action uses variant 1 while dismiss uses variant 0, so the cancel
				// button and dismissing the dialog can report different actions to onAction.
				val cancel = BackupFlowsLambda4(1, onAction)
				onCancel = cancel
				composer.updateRememberedValue(onCancel)
			}
			// The dialog body is the shared singleton lambda_2131218229, so no content lambda
			// needs to be remembered here.
			loweredPrDialog("Import AlviTec backup", onDismiss as () -> Unit, "Import", onConfirm as () -> Unit, "Cancel", onCancel as () -> Unit,
				null, false, lambda_2131218229 as @Composable () -> Unit, composer, 100688262, 192)
		} else {
			composer.skipToGroupEnd()
		}
		// 2 is the result when the dialog was shown or the body was skipped. 1 is the result when
		// no backup has been read yet.
		2
	}
	val restartScope = composer.endRestartGroup() ?: return
	val restart = BackupFlowsLambda1(restartKind)
	restart.wiring = wiring
	restart.function = onAction
	VarHandle.storeStoreFence()
	restartScope.updateScope(restart)
}

/*
 * LivePage turns a tab's state, together with the translator, task, prompt and video flows, into
 * one PageState and a set of callbacks for PageScreen. While the vault's picker is open, it shows
 * LivePicker instead and returns early. The status text, the row's action label, taskAction and
 * the line tap and dismiss handlers all follow matching priority orders, so each action fits what
 * is on screen. The pressed state holds the find query: null means find is closed and an empty
 * string means it has just opened. Back handling, the find bar and the band slide effect all read
 * it.
 */

/** Shows one tab's page: its row, status line, find bar, warning, load error and dialog. */
@Composable
fun LivePage(
    wiring: Wiring,
    tab: Tab,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onNavigate: (String) -> Unit,
    startUrl: String?,
    onLoaded: (() -> Unit)?,
    onPickerDone: (() -> Unit)?,
) {
    val settings = wiring.settings
    val prompts = wiring.prompts
    val translator = wiring.translator
    val state by tab.state.collectAsStateWithLifecycle()
    val parts = wiring.parts
    // The vault supplies the picker flag, its own line, the fill state and their callbacks, which
    // both branches below use.
    val page = rememberPageVault(wiring, tab, state, onNavigate)
    if (page.picker) {
        val url = state.url.toHttpUrlOrNull()
        // Internal PDF pages offer no site; IP hosts stand as they are.
        val site = if (url == null || url.host == "pdf.viewer.example") null else url.topPrivateDomain() ?: url.host
        LivePicker(
            wiring,
            { meta -> page.pick.invoke(meta) },
            { page.closePicker.invoke() },
            site,
            "",
            remember(page) { {
                page.closePicker.invoke()
                onPickerDone?.invoke()
            } },
        )
        // Returning here skips every state, effect and handler below, including the BackHandler,
        // for as long as the picker shows.
        return
    }
    val shells = LocalShellSheet.current
    // Both values are keyed on tab.id with rememberSaveable, so switching tabs resets them while a
    // configuration change keeps them.
    val pressed = rememberSaveable(tab.id) { mutableStateOf<String?>(null) }
    val menu = rememberSaveable(tab.id) { mutableStateOf(false) }
    val activity = LocalActivity.current
    val context = LocalContext.current
    // A page the shield failed stays blocked until the user chooses to continue.
    val warning = (state.shield as? Shield.Failed)?.takeUnless { it.continued }

    // Each new non-null startUrl closes find, hands the URL to the tab and reports it loaded. A
    // null startUrl does nothing.
    LaunchedEffect(startUrl) {
        if (startUrl != null) {
            pressed.value = null
            tab.ready(startUrl)
            onLoaded?.invoke()
        }
    }

    val shown by translator.shown.collectAsStateWithLifecycle()
    val languages by translator.detectedLanguages.collectAsStateWithLifecycle()
    val jobs by parts.tasks.tasks.collectAsStateWithLifecycle()
    val translation = shown[tab.id]
    val detected = languages[tab.id]
    val videoRuns = wiring.videos.shown.collectAsStateWithLifecycle().value
    // Only the newest video save for this tab can produce a line. Older ones for the same tab are
    // ignored.
    val folded = videoRuns.lastOrNull { it.tab == tab.id }

    // The handler is disabled while a shell sheet is showing, so back goes to the sheet instead.
    BackHandler(enabled = shells == null || !shells.showing) {
        // Back closes find first, then leaves a blocked page, then walks the tab's history.
        when {
            pressed.value != null -> pressed.value = null
            warning != null -> onBack()
            tab.canGoBack() -> tab.goBack()
            // Once history runs out, onShare runs if other tabs remain. Otherwise the activity's
            // task moves to the back instead of finishing.
            wiring.hasOtherTabs(tab) -> onShare()
            else -> activity?.moveTaskToBack(true)
        }
    }

    val shownHost = Uri.parse(state.failed?.url ?: state.url).host?.removePrefix("www.")
        ?: shownAddress(state.url)

    val translatedNow = translation != null && translator.translatedNow(tab)
    val translatedShown = remember(tab.id) { mutableStateOf(false) }
    // The effect runs after composition and the state is keyed on tab.id, so "Translated from"
    // appears one recomposition later and starts false on each tab.
    LaunchedEffect(translatedNow) { translatedShown.value = translatedNow }

    val job = jobs.lastOrNull { it.tab == tab.id }
    // This counts as translating only while the translation is working, reports zero batches and
    // has not failed.
    val translating = translation != null && translation.working && translation.batches == 0 && !translation.failed

    // The translation's own source language wins over the detected one.
    val from = translation?.from ?: detected
    // "es" reads as "Spanish".
    val language = from?.let { tag ->
        Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH).ifBlank { tag }
    }

    val title = if (state.failed != null) shownHost else state.title.ifBlank { shownAddress(state.url) }
    val eyebrow = PublicSuffixSites.site(state.failed?.url ?: state.url) ?: shownHost
    // A task's need comes first, then its current step, then translation progress, failure or
    // success, then the private label, and finally the host. A private tab translating from "es"
    // therefore reads "Translating from Spanish".
    val status = job?.needs ?: when {
        job != null -> job.doing
        translating -> if (language != null) "Translating from $language" else "Translating"
        translation != null && translation.failed -> "Couldn't translate"
        translatedShown.value && language != null -> "Translated from $language"
        tab.private -> "Private \u00b7 $shownHost"
        else -> shownHost
    }
    // The private glyph is shown only when no task or translation is busy.
    val cues = if (tab.private && job == null && !translating) listOf(SmallIcon.Glyph()) else emptyList()

    val rowUi = PageRowUi(
        title,
        eyebrow,
        status,
        cues,
        job != null || translating,
        job?.needs == null && (job != null || translating),
        when {
            job?.needs != null -> "Open"
            job != null || translating -> "Stop"
            translation != null && translation.failed -> "Retry"
            else -> null
        },
        if (state.progress < 100 && state.failed == null) state.progress / 100f else null,
        tab.private,
    )

    val openTasks: () -> Unit = remember(parts) { { parts.openTasks() } }
    val openSheet: () -> Unit = remember(shells) { { shells?.open() } }
    val closeSheet: () -> Unit = remember(shells) { { shells?.close() } }
    val stopPage: () -> Unit = remember(tab) { { tab.stop() } }
    // The key includes everything the lambda reads, so no stale job or translation is captured.
    // Its branches match the action label, so "Open", "Stop" and "Retry" do what they say, and
    // when there is no label no branch fires.
    val taskAction: () -> Unit = remember(job, parts, translating, wiring, tab, translation) {
        {
            when {
                job?.needs != null -> parts.tasks.showSheet(job.id)
                job != null -> parts.tasks.stop(job.id)
                translating -> wiring.translator.stop(tab)
                translation != null && translation.failed -> wiring.translator.retry(tab)
            }
        }
    }
    val setBandSide: (Any?) -> Unit = remember(settings) { { left -> settings.setBandTabLeft(left as Boolean) } }

    val question = prompts.question.collectAsStateWithLifecycle()
    // The app ask only shows on the tab it belongs to. The general question is not filtered by
    // tab.
    val appAsk = prompts.appQuestion.collectAsStateWithLifecycle().value?.takeIf { it.tab == tab.id }
    val notice = prompts.notice.collectAsStateWithLifecycle()

    val missed = state.missed
    val missedLine = if (missed != null) {
        LineState(
            "$shownHost has no such page", "search_off", "Find it on $shownHost", LineKind.Need,
            "Folio guessed the address for \u201c$missed\u201d",
        )
    } else null
    // When signIn is set, the vault's line goes to its own slot, and the identity check below
    // keeps it out of the main line.
    val signInLine = page.line?.takeIf { page.signIn }

    val asking = question.value
    val promptLine = if (asking == null) null else {
        val origin = asking.origin
        // Kinds are lowercased with Locale.ROOT, so the text does not change with the device
        // locale.
        val label = remember { { kind: Any? -> kind.toString().lowercase(Locale.ROOT) } }
        LineState(
            "${asking.kinds.joinToString(" and ", transform = label)} for ${Uri.parse(origin).host ?: origin}",
            "lock_open", "Allow", LineKind.Need,
        )
    }
    // One line at a time: a question first, then the app ask, the vault, a missed page, a video, a notice.
    val line = promptLine
        ?: appAsk?.let { LineState("Open in ${it.app.name}?", "open_in_new", "Open app", LineKind.Need) }
        ?: page.line?.takeIf { it !== signInLine }
        ?: missedLine
        ?: folded?.let { videoLine(it) }
        ?: notice.value?.let { LineState(it, "download") }

    // The site name to search for when the page failed to load.
    val searchName = state.failed?.let { PublicSuffixSites.site(it.url) }
        ?.substringBefore('.')?.replaceFirstChar { it.uppercase() }

    val density = LocalDensity.current
    // The band's pixel sizes come from the density at first composition and are rebuilt only when
    // the tab changes.
    val slide = remember(tab.id) {
        with(density) { BandSlide(48.dp.roundToPx(), 24.dp.roundToPx(), 32.dp.roundToPx()) }
    }
    val bandOpen = remember(tab.id) { mutableStateOf(false) }
    val slideIn: () -> Unit = remember(slide, bandOpen) { { slide.reset(); bandOpen.value = true } }
    // The band slides back in whenever the documents, the URL or the find state change.
    LaunchedEffect(tab.documents, state.url, pressed.value) { slideIn() }
    val bandLeft by settings.bandTabLeft.collectAsStateWithLifecycle()
    val frames = remember { mutableIntStateOf(0) }
    // The height that onFrames reports goes into frames, so a new height or live state runs
    // keepLive again.
    LaunchedEffect(tab.id, state.live, frames.intValue) { tab.keepLive(state.live, frames.intValue) }

    val query = pressed.value
    val find = if (query != null) {
        val found = state.found
        FindUi(
            query,
            if (found == null) "Finding\u2026"
            else if (found.second == 0) "None on this page"
            else "${found.first + 1} of ${found.second} on this page",
        )
    } else null

    val failure = state.failed
    val error = if (failure != null) {
        val reason = failure.reason
        // Reasons are matched by substring, and the offline case is checked before the name lookup
        // cases.
        val text = when {
            reason.contains("INTERNET_DISCONNECTED") -> "Can't load $shownHost while the phone is offline"
            reason.contains("NAME_NOT_RESOLVED") || reason.contains("ADDRESS_INVALID") -> "Can't find $shownHost"
            else -> "Can't reach $shownHost"
        }
        LoadErrorUi(
            if (failure.guessed) "$text. Folio guessed this address" else text,
            searchName?.let { "Search for $it" },
        )
    } else null

    // Only a failure the user has not continued past produces the warning. menu.value opens its
    // details.
    val warningUi = warning?.let {
        WarningState(
            it.reason,
            listOf(
                if (it.safeBrowsing) "Google Safe Browsing lists this page as unsafe"
                else "Folio's AI check failed this page"
            ),
            menu.value,
        )
    }

    val background = state.background
    val pageState = PageState(
        rowUi,
        find,
        signInLine,
        line,
        page.fill,
        warningUi,
        error,
        state.collapsed,
        bandOpen.value && state.shield !is Shield.Failed,
        bandLeft,
        state.underControls,
        if (background != null && state.failed == null) Color(background) else null,
    )

    val pictures = PagePictures(
        openTasks,
        openSheet,
        closeSheet,
        stopPage,
        remember(tab, slideIn) { { tab.collapse(false); slideIn() } },
        taskAction,
        setBandSide,
    )

    // An empty query opens the find bar, and because it changes pressed, it also slides the band
    // in.
    val startFind: () -> Unit = remember(pressed, parts) { { parts.closeMenus(); pressed.value = "" } }
    val findText = remember(tab) { tab::find }
    val closeFind: () -> Unit = remember(tab, pressed) { { tab.clearFind(); pressed.value = null } }
    // A new processor is built on every composition from the three find callbacks.
    val processor = PageFind(startFind, findText, closeFind)

    // A tap on the line answers whatever the line is asking; a running video's line stops it.
    val tapLine = LivePageTap(appAsk, page, line, missedLine, folded, wiring, question, tab.state, tab, shownHost)
    val dismissLine = {
        val asked = question.value
        when {
            asked != null -> wiring.prompts.deny(asked)
            appAsk != null -> wiring.prompts.dismissApp(appAsk)
            missedLine != null && line === missedLine -> tab.clearMissed()
            // For the vault's line, dismiss runs the same onLine as tap does.
            page.line != null && line === page.line -> page.onLine()
            folded != null -> wiring.videos.dismiss(folded)
        }
    }

    // The tab is closed before onBack runs.
    val closePage: () -> Unit = remember(tab, wiring, onBack) { { wiring.closeTab(tab); onBack() } }
    val toggleDetails: () -> Unit = remember(menu) { { menu.value = !menu.value } }
    // The details menu is folded first, so it starts closed if a warning shows again.
    @Suppress("UNCHECKED_CAST")
    val continueAnyway: () -> Unit = remember(tab, menu) { LivePageAction10(tab, menu as MutableState<Any?>) }
    val searchSite: () -> Unit = remember(searchName, wiring, tab) {
        { if (searchName != null) wiring.search(tab, searchName) }
    }
    val retry = remember(tab) { tab::reload }
    val onFrames: (Int) -> Unit = remember { { height -> frames.intValue = height } }

    PageScreen(
        pageState,
        pictures,
        processor,
        tapLine,
        page.onLine,
        dismissLine,
        page.onLineAction,
        page.onLine,
        page.onFill,
        page.onPicker,
        closePage,
        toggleDetails,
        continueAnyway,
        searchSite,
        retry,
        onFrames,
    ) {
        PageBand(wiring, tab, slide, bandOpen, state.live)
    }

    val dialog = state.dialog
    // The dialog is drawn after PageScreen, so it sits above it. Its answer callback is remembered
    // per tab.
    if (dialog != null) {
        PageDialogBox(dialog, remember(tab) { tab::answer })
    }
}

/*
 * Binds three screens to live app state held by Wiring: theme settings, per-purpose usage totals
 * and a written page. Each composable collects flows in a lifecycle-aware way, reduces them to a
 * plain state object that its screen draws, and passes remembered lambdas that send user actions
 * back into Wiring. LiveUsage refreshes the usage figures once on entry, then groups feature usage
 * by purpose before formatting it. LiveWritten opens the page on entry and reloads it from the
 * store whenever the store's change counter moves.
 */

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
        // LiveFillKtLambda19's brightness kind keeps the palette of the theme's state.
        onBrightness = remember(wiring, themeState) { LiveFillKtLambda19(2).also { it.wiring = wiring; it.state = themeState }.let { set -> { value: Brightness -> set(value); Unit } } },
        onTheme = remember(wiring, themeState) { { value -> wiring.setTheme(value, themeState.value) } },
        onReplay = remember(wiring) { { wiring.replayIntro() } },
        // WiringLambda1 kind 23 stores the short intro for true and none for false.
        onIntro = remember(wiring) { com.alvitec.app.WiringLambda1(wiring, 23).let { set -> { on: Boolean -> set(on) } } },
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
        line = "${page.writtenAt}·$failed",
        textSize = textSizes,
        modifier = modifier,
        scrollY = written.scrolls[id] ?: 0,
        rememberScroll = remember(written, id) { { y: Int -> written.saveScroll(id, y) } },
        refresh = remember(written) { { view: View -> written.shown = java.lang.ref.WeakReference(view) } },
        leave = remember(wiring, page.isPrivate) { { url: String -> wiring.shell.open(url, page.isPrivate) } },
    )
}

/*
 * Composables that join screens to the live state held by Wiring, each collecting flows with the
 * lifecycle so it recomposes when values change. Password import runs in stages: the document
 * picker opens once, the chosen file is passed to a suspend import in a coroutine, and a locked
 * file leads to a password dialog whose confirm runs the unlock step with the same file. The
 * account, answer, apps and developer screens each read their state from Wiring and pass user
 * actions back to it.
 */

/**
 * Picks a passwords file and imports it; a locked file first asks for its
 * password in a [PrDialog].
 */
@Composable
fun ImportPasswords(
    wiring: Wiring,
    onImported: (com.alvitec.app.ui.kit.StatusUi.Working) -> Unit,
    onBack: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pw = remember { mutableStateOf<String?>(null) }
    // Kept across recompositions so the unlock step, which runs after the picker callback has
    // finished, can still reach the chosen file.
    var importFile by remember { mutableStateOf<Uri?>(null) }
    val locked = remember { mutableStateOf(false) }
    val wrongPw = remember { mutableStateOf(false) }
    val importPw = remember { mutableStateOf("") }
    // The passwords-file picker; a locked file keeps its contents in [pw] and
    // opens the password dialog through [locked].
    val importLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri == null) {
                // Cancelling the picker leaves the flow with no imported name.
                onBack(null)
            } else {
                importFile = uri
                scope.launch {
                    importPasswordsFromFile(context, wiring, uri, pw, locked, wrongPw, onImported, onBack)
                }
            }
        }
    // Keyed on Unit, so the picker opens only on first composition and not again on each
    // recomposition.
    LaunchedEffect(Unit) { importLauncher.launch(arrayOf("*/*")) }
    // Copied to a local so it is smart-cast to non-null below and the same value is captured by
    // the confirm lambda.
    val input = pw.value
    // The dialog appears only when the import has flagged the file as locked and has also stored
    // its contents.
    if (locked.value && input != null) {
        PrDialog(
            "File password",
            { onBack(null) },
            "Unlock file",
            {
                scope.launch {
                    // Uses the contents captured when the dialog was built and the file chosen in
                    // the picker.
                    unlockPasswordsFile(wiring, input, importFile, locked, wrongPw, importPw, onImported, onBack)
                }
            },
            "Cancel",
        ) {
            PassField(
                "Password",
                null,
                importPw.value,
                { importPw.value = it },
                if (wrongPw.value) "Wrong password." else null,
                "Unlocks this file for this import. Not kept.",
            )
        }
    }
}

/**
 * The live [AccountScreen]: [accountState] builds the screen's model from the
 * current account, sign out goes through the backend, and the month's total opens [onUsage].
 */
@Composable
fun LiveAccount(wiring: Wiring, onBack: () -> Unit, onUsage: (() -> Unit)? = null) {
    // Read with .value so the screen model is rebuilt whenever the account flow emits.
    val me = wiring.spend.me.collectAsStateWithLifecycle().value
    AccountScreen(
        state = accountState(wiring, me),
        onBack = onBack,
        signOut = wiring.backend::signOut,
        onTotal = onUsage,
    )
}

/**
 * The answer sheet for the current answer; nothing while there is none.
 */
@Composable
fun LiveAnswer(
    wiring: Wiring,
    onDone: () -> Unit,
) {
    val tags = wiring.parts.ask
    // A null sheet returns early, so nothing is drawn and no context is read.
    val sheet = tags.sheet.collectAsStateWithLifecycle().value ?: return
    val context = LocalContext.current
    // Closing the sheet clears it before handing back through [onDone].
    val dismiss: () -> Unit = remember(onDone, tags) { { tags.close(); onDone() } }
    KitSheet(onDismiss = dismiss) {
        answerSheetContent(sheet, tags, dismiss, context)
    }
}

/**
 * The installed link-handling apps with each one's [AppChoice] (apps without a
 * stored choice show [AppChoice.Ask]); the rows stay null until the list has loaded.
 */
@Composable
fun LiveApps(wiring: Wiring) {
    // The choices map is keyed by package name and is matched against each app's pkg below.
    val choices by wiring.apps.choices.state.collectAsStateWithLifecycle()
    var records by remember { mutableStateOf<List<Pair<LinkApp, ImageBitmap>>?>(null) }
    LaunchedEffect(Unit) {
        // Runs once and fetches an icon for each app in turn, so every row shows together when the
        // whole list is ready.
        records = wiring.apps.list().map { it to wiring.apps.icon(it) }
    }
    AppsScreen(
        rows = records?.map { (app, icon) ->
            AppRowState(
                pkg = app.pkg,
                name = app.name,
                choice = choices[app.pkg] ?: AppChoice.Ask,
                icon = icon,
            )
        },
        onChoose = { pkg, choice -> wiring.apps.choose(pkg, choice) },
    )
}

/**
 * The Developer section ([DeveloperScreen]): the QA toggle writes through the
 * developer record, the Android options start an activity from the current
 * context, and a confirmed reset runs [PhoneReset.run].
 */
@Composable
fun LiveDeveloper(wiring: Wiring) {
    val qa by wiring.developer.qa.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The screen supplies the intent, and it is started from the current composition's context.
    DeveloperScreen(qa = qa, onQa = wiring.developer::setQa, openTools = { intent -> context.startActivity(intent) }, onReset = { keep -> PhoneReset.run(context, wiring, keep) })
}

/*
 * Two composables feed live data into stateless screens. LiveDownloads lists the app's saved
 * files, lists them again on each resume and after a delete, and turns each file into a row; row
 * actions look the file up by id and report their outcome through a one-line note. LiveFeedback
 * finds the open feedback draft, rebuilds its FeedbackView whenever the wiring's flows change,
 * decodes a downsampled screenshot thumbnail, and works out why Send is disabled. With no open
 * draft it calls onBack and shows nothing.
 */

// -- The DOWNLOADS panel: the app's own saved files --

@Composable
fun LiveDownloads() {
    val context = LocalContext.current
    // Built once and kept across recompositions, on the application context.
    val files = remember { SavedFiles(context.applicationContext) }
    var shown by remember { mutableStateOf<List<SavedFile>?>(null) }
    // A plain counter whose only job is to key the listing effect below; each increment starts a
    // fresh listing.
    var refresh by remember { mutableIntStateOf(0) }
    var line by remember { mutableStateOf<LineState?>(null) }
    // list again each time the screen resumes
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }
    // Runs on first composition and again whenever refresh changes, replacing the whole list.
    LaunchedEffect(refresh) { shown = files.list() }
    val loaded = shown ?: return // nothing to show until the first listing arrives
    // Lets the callbacks turn a row id back into its file; if two files share an id, the later one
    // wins.
    val index = loaded.associateBy { it.id }
    // The subtitle is the short file size, then the site when there is one, joined with " · ";
    // with a null site it is the size alone.
    val rows = loaded.map { f ->
        RowUi(
            id = f.id,
            lead = f.site?.let { LeadUi.Site(it) }
                ?: LeadUi.Icon(
                    when {
                        // Used only when the file has no site. MIME prefixes pick the icon, so
                        // "video/mp4" gives "movie"; PDF needs an exact match, and any other type
                        // falls back to "draft".
                        f.type.startsWith("image/") -> "image"
                        f.type.startsWith("video/") -> "movie"
                        f.type.startsWith("audio/") -> "music_note"
                        f.type == "application/pdf" -> "picture_as_pdf"
                        else -> "draft"
                    },
                ),
            title = f.name,
            sub = listOf(Formatter.formatShortFileSize(context, f.size), f.site)
                .filterNotNull().joinToString(" · "),
            when_ = f.at.label(),
        )
    }
    // Each callback returns early for an id no longer in the index. Delete always posts a note and
    // bumps refresh, so the list reloads whether or not the delete worked; onDismiss clears the
    // note.
    DownloadsScreen(
        state = DownloadsState(files = rows, line = line),
        onRow = { id ->
            val f = index[id] ?: return@DownloadsScreen
            files.open(f)
                .onFailure {
                    // Only a failed open sets a note, with fixed text when the error has no
                    // message; a successful open leaves any earlier note in place.
                    line = LineState(
                        ProcessLine.Note(it.message ?: "No app can open this file", action = null),
                        onBack = null,
                    )
                }
        },
        onShare = { id ->
            val f = index[id] ?: return@DownloadsScreen
            files.share(f)
        },
        onDelete = { id ->
            val f = index[id] ?: return@DownloadsScreen
            line = LineState(
                ProcessLine.Note(
                    if (files.delete(f)) "Deleted" else "Couldn't delete that file",
                    action = null,
                ),
                onBack = null,
            )
            refresh++
        },
        onDismiss = { line = null },
    )
}

// -- FEEDBACK: the full-panel form --

@Composable
fun LiveFeedback(wiring: Wiring, onBack: () -> Unit) {
    val screenCaptures = wiring.screenCaptures
    val drafts = wiring.feedbackDrafts
    // These collected flows serve mostly as change signals: their values act as remember keys,
    // while the view itself reads the drafts' flows through .value.
    val processState by wiring.processes.changes.collectAsStateWithLifecycle()
    val running by drafts.running.collectAsStateWithLifecycle()
    val asSaidSet by drafts.asSaid.collectAsStateWithLifecycle()
    val cacheRev by screenCaptures.changes.collectAsStateWithLifecycle()
    // An extra key whose increment forces the view to be built again.
    var returnTick by remember { mutableIntStateOf(0) }
    // the open draft, looked up again whenever the processes change
    val token = remember(processState) { drafts.current() }
    if (token == null) {
        // no open draft: step back instead of showing an empty form
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // Reading .value inside remember is not observed by Compose, so the view refreshes only when
    // one of these keys changes. If the draft has no work, nothing is shown.
    val view = remember(token, processState, running, asSaidSet, cacheRev, returnTick) {
        drafts.work(token)?.let { work ->
            FeedbackView(
                text = work.text,
                place = work.place,
                offer = drafts.offer(work),
                changing = drafts.runs.value[token],
                asSaid = token in drafts.asSaidOn.value,
                sending = token in drafts.sendingNow.value,
            )
        }
    } ?: return
    val changing = view.changing
    val text = view.text
    val offer = view.offer
    // rebuild the view once a screenshot is offered
    LaunchedEffect(offer) {
        // Keyed on offer, so this fires each time the offer changes; a non-null offer bumps
        // returnTick and rebuilds the view once more.
        if (view.offer != null) returnTick++
    }
    // the offered shot, decoded at a reduced sample size (no smaller than 240 px high)
    val thumb = remember(offer, cacheRev) {
        run {
            if (offer == null) return@run null
            val file = when {
                // An attached shot comes from the file kept for this draft, otherwise from the
                // headers file; a missing file gives no thumbnail.
                offer.attached -> screenCaptures.keptOf(token)
                else -> screenCaptures.headers as File
            }.takeIf { it.exists() } ?: return@run null
            // A bounds-only decode reads the size without loading pixels; a height of zero or less
            // means the file could not be read as an image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outHeight <= 0) return@run null
            var sample = 1
            // Doubles the sample while halving again still leaves at least 240 px. For a 2000 px
            // height the sample goes 2, 4, 8 (2000/16 = 125 stops it), giving about 250 px; a 300
            // px image keeps sample 1.
            while (bounds.outHeight / (sample * 2) >= 240) sample *= 2
            val bmp = BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
            // A failed full decode gives no thumbnail.
            bmp?.asImageBitmap()
        }
    }
    // The first matching reason wins: sending, then a text change in progress, then blank text.
    // Null enables Send.
    val disabled = when {
        view.sending -> "Sending…"
        changing != null -> "Wait until AlviTec has changed the text"
        text.isBlank() -> "Say or type the feedback first"
        else -> null
    }
    // Every callback passes the token captured in this composition, so it acts on the draft shown.
    FeedbackScreen(
        state = FeedbackState(
            text = text,
            sentWith = "Sent with AlviTec 0.1.38 · ${view.place} " +
                "· ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
            line = when {
                // A running change shows as a working line that cannot be stopped. Otherwise the
                // as-said note appears, and with neither, no line is shown.
                changing != null ->
                    ProcessLine.Working(
                        text = "Changing the text · \u201C${changing.words}\u201D",
                        stoppable = false,
                    )
                view.asSaid -> ProcessLine.Note(
                    text = "Couldn't reach AlviTec · your words went in as said",
                    action = null,
                )
                else -> null
            },
            shot = offer?.let { shot ->
                ShotUi(
                    title = "Screenshot from ${shot.at.label()}",
                    thumbnail = thumb,
                    attached = shot.attached,
                )
            },
            apply = ApplyUi(
                label = "Send",
                subtitle = if (offer?.attached == true) {
                    "Sends the text and the screenshot to AlviTec's developer"
                } else {
                    "Sends the text to AlviTec's developer"
                },
                icon = "send",
                disabled = disabled,
                enabled = disabled == null,
            ),
        ),
        onBack = onBack,
        onSaid = { transcript -> drafts.say(token, transcript) },
        onSend = { drafts.send(token) },
        onRetry = { drafts.retry(token) },
        onCancel = { drafts.cancel(token) },
        onShot = { drafts.diagnostics(token) },
    )
}

/*
 * Connects the organize process to OrganizeScreen by collecting flows from processes, organize and
 * vault, and recomputing status and review whenever any of them emits. From that status it builds
 * the progress line, the privacy note and the apply bar. Every screen action is forwarded to an
 * organize call keyed by the current id. When no organize is current, it calls onDone once and
 * renders nothing.
 */

@Composable
fun LiveOrganize(wiring: Wiring, onDone: () -> Unit) {
  val vault = wiring.vault
  val organize = wiring.organize
  val changes by wiring.processes.changes.collectAsStateWithLifecycle()
  val running by organize.running.collectAsStateWithLifecycle()
  val applying by organize.applying.collectAsStateWithLifecycle()
  val vaultChange by vault.changes.collectAsStateWithLifecycle()
  // The current id is queried again each time processes emit. If it is null, composition returns
  // before any later state is created.
  val id = remember(changes) { organize.current() } ?: run {
    // There is nothing to organize, so leave.
    LaunchedEffect(Unit) { onDone() }
    return
  }

  // status and review are plain calls that Compose does not observe, so the remember keys are what
  // force them to recompute after each flow emission. Review also depends on vault changes.
  val status = remember(id, changes, running, applying) { organize.status(id) }
  val review = remember(id, changes, running, applying, vaultChange) { organize.review(id) }
  val scope = rememberCoroutineScope()
  val failure = remember { mutableStateOf<String?>(null) }
  LaunchedEffect(id) { organize.put(id, failure) }
  // Any non-null failure text is replaced by the fixed stop message. This settles after one pass,
  // because writing the same string back leaves the key unchanged.
  LaunchedEffect(failure.value) {
    if (failure.value != null) failure.value =
      "Stopped, the organize finishes in the background. It will tell you when it is ready to review."
  }
  // Maps an entry key to its revealed details. onShow toggles an entry: a present key is removed,
  // and an absent key launches vault.reveal and stores the result.
  val shown = remember { mutableStateMapOf<String, Any>() }

  // Shows or hides the details of one entry.
  val onShow: (String) -> Unit = remember(scope, wiring) {
    { key ->
      if (shown.remove(key) == null) scope.launch { shown[key] = wiring.vault.reveal(key) }
    }
  }

  // Collects the distinct app values from every row of every edit, giving an empty set when review
  // is null. produceState starts with an empty map and reloads icons whenever this set changes.
  val entries = remember(review) {
    review?.edits.orEmpty().filterIsInstance<EditGroup>().flatMap { it.rows }.mapNotNull { it.app }.toSet()
  }
  val apps by produceState(emptyMap<String, Any>(), entries) { value = wiring.appIcons(entries) }

  val bio by vault.openUntil.collectAsStateWithLifecycle()

  // A stop outranks the status of the organize itself.
  val stopped = failure.value
  val line: ProcessLine? = if (stopped != null) Note(text = stopped, action = null) else when (status) {
    is Looking -> {
      val words = status.words
      Working(
        text = if (words != null) "Looking through your passwords \u00b7 \u201c$words\u201d"
        else "Looking through your passwords \u00b7 usually about a minute",
        stoppable = true,
      )
    }
    is Changing -> Working(text = "Changing the proposal \u00b7 \u201c${status.words}\u201d", stoppable = true)
    Applying -> Working(text = "Applying\u2026", stoppable = false)
    Ready -> null
    is Ended -> Note(
      text = if (status.proposal) status.text + " \u00b7 the proposal above still stands" else status.text,
      action = "Try again",
    )
  }

  // The note shows only while the first look is running, before review has any round.
  val note = if (status is Looking && review?.round == null)
    "AlviTec's AI sees names, usernames and sites. Passwords, codes and notes never leave the phone."
  else null

  val ui = if (review != null) {
    val round = review.round
    // The vault has to be unlocked again once its open window has passed.
    val locked = System.currentTimeMillis() >= bio
    val bar = review.bar
    // The label reads Done once no round remains. The fingerprint hint appears only when the vault
    // is locked and a round other than Round.You is pending. For example, with bar.more null, only
    // bar.text is shown.
    ApplyUi(
      if (round == null) "Done" else "Apply",
      arrayOf(bar.text, bar.more).filterNotNull().joinToString(" \u00b7 "),
      if (locked && round != null && round != Round.You) "fingerprint" else null,
      bar.reason,
      bar.enabled,
    )
  } else null

  // These callbacks are positional, so their order must match OrganizeScreen's parameters. Each
  // one captures the id resolved above.
  OrganizeScreen(
    OrganizeState(
      line = line, note = note, review = review, apply = ui, shown = shown, appIcons = apps,
      applying = status == Applying,
    ),
    onDone,
    { instruction -> organize.rereview(id, instruction) },
    { kind, answer -> organize.accept(id, kind, answer) },
    { kind, rephrase -> organize.retext(id, kind, rephrase) },
    { round -> organize.turnTo(id, round) },
    { key -> organize.withhold(id, key) },
    { row, group -> organize.move(id, row, group) },
    { group, name -> organize.rename(id, group, name) },
    { from, into -> organize.merge(id, from, into) },
    onShow,
    wiring.shell::showItem,
    { organize.stop(id) },
    { organize.reconcile(id) },
    { organize.refresh(id) },
    { organize.apply(id, notice = wiring.prompts::tell) },
  )
}

/*
 * Shows a searchable list of vault items and reports the one the user picks through onSelect, with
 * the search field below the list. The results are recomputed whenever the vault's change stream
 * emits, the query changes or the site changes. While the screen is shown, wiring.pinned is false,
 * and it is set back to true when the screen leaves composition. Submitting the field picks the
 * top result.
 */

@Composable
fun LivePicker(
    wiring: Wiring,
    onSelect: (ItemMeta) -> Unit,
    onBack: () -> Unit,
    site: String? = null,
    initialQuery: String = "",
    onSettings: () -> Unit,
) {
    val vault = wiring.vault
    SecureWindow()
    // rememberSaveable keeps the typed query across recreation, so initialQuery is used only the
    // first time.
    val query = rememberSaveable { mutableStateOf(initialQuery) }
    val changes by vault.changes.collectAsStateWithLifecycle()
    // Logins saved for the current site come first, then the remaining matches.
    val results = remember(changes, query.value, site) {
        val matched = ChoicesKt.search(vault, query.value)
        // With a null site the scoped set is empty, so the results keep the search order; only
        // items of kind Login count as scoped.
        val scoped = site?.let { s ->
            vault.forSites(listOf(s)).filter { it.kind == Kind.Login }.map { it.id }.toSet()
        } ?: emptySet()
        (matched.filter { it.id in scoped } + matched.filter { it.id !in scoped }).take(50)
    }
    val focus = remember { FocusRequester() }
    // Any exception from the focus request is swallowed, so a failed request only leaves the field
    // unfocused.
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (_: Exception) {
        }
    }
    DisposableEffect(Unit) {
        wiring.pinned = false
        onDispose { wiring.pinned = true }
    }
    BackHandler {
        onBack()
    }
    // This tests the whole vault, not the results, so a query with no matches says so instead of
    // showing the prompt.
    val empty = remember(changes) { vault.items().isEmpty() }
    val nothing = remember { SignInScreenLambda10(4) }.also { it.state = query }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainerLow)
            .statusBarsPadding().imePadding().navigationBarsPadding(),
    ) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (empty) {
                item {
                    CenterEmpty(
                        "No logins yet.", "Save one first, then fill it here.",
                        action = "Add a password", onAction = onSettings,
                    )
                }
            } else {
                // Keying rows by id lets Compose keep each row's identity when scoped items move
                // to the top.
                items(results, key = { it.id }) { meta ->
                    ItemRow(meta) { onSelect(meta) }
                }
                if (results.isEmpty()) item { nothing(this) }
            }
        }
        AskField(
            query.value, { query.value = it; }, Modifier.padding(vertical = 12.dp),
            placeholder = "Search passwords", focusRequester = focus,
            onSubmit = { results.firstOrNull()?.let(onSelect) },
        )
    }
}

/*
 * Shows the live settings screen: it reads the app's settings, spending, low-token mode,
 * system-integration status, standing wishes and developer flags as lifecycle-aware state, then
 * folds them into one SettingsState for SettingsScreen. Row actions come back as strings that
 * SettingsChange.parse maps to local handling, such as toggles, default-browser and SMS permission
 * requests, or developer unlock taps. Anything it does not handle goes to the caller's onAction.
 * Two activity-result launchers call wiring.settingsIndex.refresh() after the system dialogs
 * return, so systemSettings updates and the SMS check runs again.
 */

@Composable
fun LiveSettings(wiring: Wiring, onDone: () -> Unit, onAction: (Any?) -> Unit) {
    val spend = wiring.spend
    val settings = wiring.settings
    val theme by settings.theme.collectAsStateWithLifecycle()
    val me by spend.me.collectAsStateWithLifecycle()
    val fill by spend.fill.collectAsStateWithLifecycle()
    val lowToken by wiring.modes.choice.collectAsStateWithLifecycle()
    val mode by wiring.mode.collectAsStateWithLifecycle()
    val search by settings.searchProvider.collectAsStateWithLifecycle()
    val translateTo by settings.translateTo.collectAsStateWithLifecycle()
    val systemSettings by wiring.settingsIndex.settings.collectAsStateWithLifecycle()
    val wishes by wiring.wishes.list.collectAsStateWithLifecycle()
    val developer = wiring.developer
    val shown by developer.shown.collectAsStateWithLifecycle()
    val qa by developer.qa.collectAsStateWithLifecycle()
    val taps = remember { VersionTaps() }
    var tapsLeft by remember { mutableStateOf<String?>(null) }
    // Keyed on the message itself, so each new tap message restarts the two-second timer, and the
    // line clears only once tapping stops; setting it to null ends the effect without waiting.
    LaunchedEffect(tapsLeft) {
        if (tapsLeft != null) {
            delay(2_000)
            tapsLeft = null
        }
    }
    val codesPanel by settings.codesPanel.collectAsStateWithLifecycle()
    val directCommands by settings.directCommands.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val roles = context.getSystemService(RoleManager::class.java)
    // Whether SMS access was ever asked is kept in SharedPreferences, so it survives the
    // composable leaving the screen and the app restarting.
    val prefs = remember { context.getSharedPreferences("permissions", Context.MODE_PRIVATE) }
    var smsAsked by remember { mutableStateOf(prefs.getBoolean("sms-asked", false)) }
    // Bumped after each permission answer so the SMS check below runs again.
    var grantsChanged by remember { mutableIntStateOf(0) }
    val roleLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The role dialog's result is ignored; refreshing the index is enough for
            // systemSettings to show whether the app became the default browser.
            wiring.settingsIndex.refresh()
        }
    val smsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The answer itself is not read, because the refreshed index reports whether SMS codes
            // now work.
            prefs.edit().putBoolean("sms-asked", true).apply()
            smsAsked = true
            grantsChanged++
            wiring.settingsIndex.refresh()
        }
    // True once SMS access was asked for and Android no longer shows the prompt.
    fun smsBlocked(): Boolean {
        // A request is only called blocked after one was made and SMS codes are still off, because
        // before the first request Android also gives no rationale.
        if (!smsAsked || systemSettings.smsCodes) return false
        // LocalContext may be a ContextWrapper around the Activity, so the baseContext chain is
        // walked until an Activity turns up. If none is found, the code reports not blocked and
        // the normal request path is used.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity ?: return false
        return !activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)
    }
    // Recomputed when the asked flag, the grant counter or the system status changes;
    // grantsChanged covers an answer that leaves smsAsked and systemSettings unchanged.
    val blocked = remember(smsAsked, grantsChanged, systemSettings) { smsBlocked() }
    val translations = remember(translateTo) { translateChoices(translateTo) }

    SettingsScreen(
        state =
            SettingsState(
                theme = "${themeChoice(theme).label} · ${brightness(theme).name}",
                spend = spendLabel(me).orEmpty(),
                onTrack = fill?.behind != true,
                saver = mode == Mode.LowToken || lowToken?.on == true,
                saverHeld =
                    lowToken?.takeIf { it.on }?.let {
                        // The hold's end is shown in the device time zone. Any end on a date other
                        // than today is labelled "tomorrow", so an end at 01:30 after midnight
                        // reads "… tomorrow".
                        val at = Instant.ofEpochMilli(it.until.toEpochMilliseconds()).atZone(ZoneId.systemDefault())
                        "Until ${at.format(if (Whens.twelveHour) Whens.h12 else Whens.h24)} " +
                            if (at.toLocalDate() == LocalDate.now()) "today" else "tomorrow"
                    },
                search = search.title,
                searchChoices = SearchProvider.entries.map { it.title },
                translateTo = translations.find { it.chosen },
                languages = translations,
                defaultBrowser = systemSettings.defaultBrowser,
                // Label of the app that opens web links, unless Android would ask which one to use.
                browser =
                    remember(systemSettings) {
                        val activity =
                            context.packageManager.resolveActivity(
                                android.content
                                    .Intent(android.content.Intent.ACTION_VIEW, "https://example.com".toUri()),
                                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY,
                            )
                        // If the chooser owned by the "android" package resolves, no single app
                        // handles web links, so no browser name is shown.
                        if (activity == null || activity.activityInfo.packageName == "android") {
                            null
                        } else {
                            activity.loadLabel(context.packageManager).toString()
                        }
                    },
                always =
                    wishes.map {
                        RowUi(
                            id = it.id.toString(),
                            lead = LeadUi.Icon(it.does.icon),
                            title = it.title.removePrefix("Always ").replaceFirstChar { c -> c.uppercase() },
                            meta = "You asked " + it.at.let { at -> Whens.label(at).let { w -> if (':' in w) "today, $w" else w } },
                        )
                    },
                passwordProvider = systemSettings.passwordProvider,
                browsers = systemSettings.browsers,
                smsCodes = systemSettings.smsCodes,
                smsBlocked = blocked,
                notificationCodes = systemSettings.notificationCodes,
                codesPanel = codesPanel,
                directCommands = directCommands,
                notes = "Drag the row up: new page sheet with Translate, a safety shield and More. Taller AlviTec sheet. Say “go back” or “reload” to act at once.",
                line = tapsLeft?.let { LineState(it, if (it.contains("Developer")) "developer_mode" else "info") },
                developer = shown,
                qaMode = qa,
            ),
        onAction = { action ->
            when (SettingsChange.parse(action)) {
                // A missing low-token state counts as off, so the toggle turns it on.
                SettingsChange.ToggleSaver -> wiring.modes.setLowToken(lowToken?.on != true)
                SettingsChange.ToggleCodesPanel -> wiring.settings.setCodesPanel(!codesPanel)
                SettingsChange.ToggleDirectCommands -> wiring.settings.setDirectCommands(!directCommands)
                // The role request is launched only if some activity can handle it; otherwise the
                // browser list opens. The shell's onDone shows the password export, so it isn't
                // called here.
                SettingsChange.MakeDefaultBrowser -> {
                    val role = roles!!.createRequestRoleIntent(RoleManager.ROLE_BROWSER)
                    if (context
                            .packageManager
                            .resolveActivity(role, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) != null
                    ) {
                        roleLauncher.launch(role)
                    } else {
                        onAction(PagePick.Browsers)
                    }
                }
                SettingsChange.PickBrowsers -> onAction(PagePick.Browsers)
                // Only the SMS permissions not yet granted are requested, and when both are held
                // the setting is turned on directly without any dialog.
                SettingsChange.TurnOnSmsCodes -> {
                    val needed =
                        listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                            .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                    if (needed.isEmpty()) {
                        wiring.settingsIndex.refresh()
                    } else if (blocked) {
                        // Android no longer asks, so only the app's system settings can grant it.
                        context.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                "package:${context.packageName}".toUri(),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } else {
                        smsLauncher.launch(needed.toTypedArray())
                    }
                }
                // Each tap is counted by VersionTaps; when tap() returns true the developer
                // options are revealed.
                SettingsChange.OpenDeveloper -> {
                    if (taps.tap()) wiring.developer.show()
                    // The remaining count picks both the number and its wording from
                    // Strings.DEVELOPER_TAPS_TIMES. The countdown line is shown only while the
                    // developer options are hidden, and setting it restarts the clear timer above.
                    tapsLeft = taps.remaining.takeIf { !shown }?.let { Strings.DEVELOPER_TAPS.format(it, Strings.DEVELOPER_TAPS_TIMES[it]) }
                }
                SettingsChange.EditPasswords -> {
                    // The settings sheet is closed first and the passwords request is passed on
                    // afterwards.
                    onDone()
                    onAction(SettingsAction.Passwords)
                }
                else -> onAction(action)
            }
        },
        { choice -> wiring.chooseSearch(choice) },
        { language -> wiring.settings.setTranslateTo(language.code) },
        { key -> wiring.forgetWish(key) },
        { url -> context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
    )
}

/*
 * Builds three Compose screens that read app state from Wiring. LiveWrittenPage finds one written
 * page by id in the Writer's page list and turns it into the row and state that PageScreen draws,
 * with LiveWritten as the content. LongPressMenu shows the shared press prompt only for its own
 * tab, builds menu groups from what was pressed, and passes the chosen item id to onPressItem.
 * OldWebViewScreen shows a notice on a full-size surface.
 */

@Composable
fun LiveWrittenPage(
    wiring: Wiring,
    id: String,
    onClose: () -> Unit,
) {
    val written = wiring.parts.written
    // The page list is collected as state, so the screen recomposes whenever the Writer publishes
    // a new list.
    val pages by (written as Writer).pages.collectAsStateWithLifecycle()
    val shell = wiring.shell
    // This is null when no page has this id, for example after it is deleted; the row then falls
    // back to an empty title and no source.
    val page = pages.firstOrNull { it.id == id }
    val writtenHidden = wiring.shell.writtenHidden[id] == true

    // Text shown in place of the page's source until the page changes.
    val foilResult = rememberSaveable(id) { mutableStateOf<String?>(null) }
    // Any new changed value clears the override. Because rememberSaveable keys on id, the override
    // survives configuration changes but not a switch to another page.
    LaunchedEffect(page?.changed) {
        if (page != null) foilResult.value = null
    }

    // Close once a page that was open is gone.
    val sheetSwitch = remember(id) { mutableStateOf(false) }
    // The switch is set only once the page has been seen open. Without it, a page that is missing
    // from the start, such as before the list loads, would close the screen at once.
    LaunchedEffect(page?.open, page == null) {
        if (page == null) {
            if (sheetSwitch.value) onClose()
        } else if (page.open == true) {
            sheetSwitch.value = true
        }
    }

    val doing = page?.doing
    // The source line has a fixed priority: doing, then the override, then page.from. For example,
    // while doing is non-null it is shown, the row is marked busy, a Stop label appears, and the
    // site icons are dropped.
    val row = PageRowUi(
        if (page != null) page.title else "",
        null,
        doing ?: foilResult.value ?: page?.from,
        if (doing == null && foilResult.value == null) {
            page?.fromSites.orEmpty().map { site -> SmallIcon.Site(site, rememberSiteIcon(site, false)) }
        } else emptyList(),
        doing != null,
        doing != null,
        if (doing != null) "Stop" else null,
        null,
        false,
    )
    // Each callback is remembered against the objects it captures, so PagePictures gets the same
    // lambda instances until one of those keys changes.
    val actions = remember(wiring) { { wiring.shell.back() } }
    val surface = remember(shell) { { shell.openSheet() } }
    val newSurface = remember(shell) { { shell.newSite() } }
    val copy = remember(wiring, id) { { wiring.copyPageUrl(id) } }
    val unhide = remember(wiring, id) { { wiring.shell.unhideWritten(id) } }
    val deletePage = remember(written, id) { { written.close(id, true) } }
    val settings = wiring.settings
    val setBandLeft: (Any?) -> Unit = remember(settings) { { left -> settings.setBandTabLeft(left as Boolean) } }
    val pageActions = PagePictures(actions, surface, newSurface, copy, unhide, deletePage, setBandLeft)
    val bandLeft by wiring.settings.bandTabLeft.collectAsStateWithLifecycle()
    // Only writtenHidden and bandLeft vary here; the other slots stay fixed for written pages.
    val state = PageState(
        row,
        null,
        null,
        null,
        null,
        null,
        null,
        writtenHidden,
        false,
        bandLeft,
        false,
        null,
    )
    PageScreen(state, pageActions) {
        LiveWritten(wiring, id)
    }
}

/** Menu for a long press on a link, image or video in [tab]. */
@Composable
fun LongPressMenu(wiring: Wiring, tab: Tab, url: String) {
    val prompt by wiring.prompts.pressed.collectAsStateWithLifecycle()
    // The prompt is shared by all tabs, so a press that belongs to another tab draws nothing here.
    val press = if (prompt?.tab == tab.id) prompt else null
    if (press == null) return

    val link = press.link
    val image = press.image
    val saveImage = press.saveImage
    val saveVideo = press.saveVideo
    val video = press.video
    val context = LocalContext.current
    // A streamed video on a known video site can be saved even without a file.
    val mediaSite = if (saveVideo == null && press.streamed) wiring.videos.site(url) else null
    // The video group appears when there is a file to save or when a streamed video matched a
    // known site.
    val videoRows = if (saveVideo != null || mediaSite != null) {
        listOf(
            MenuItem("video", "download", "Download video"),
        )
    } else null
    val imageRows = if (saveImage != null) {
        // When image is null, listOfNotNull drops the open, share and copy entries, which leaves
        // only Download.
        listOfNotNull(
            MenuItem("image", "download", "Download image"),
            MenuItem("image-open", "open_in_new", "Open image in new tab").takeIf { image != null },
            MenuItem("image-share", "share", "Share image link").takeIf { image != null },
            MenuItem("image-copy", "link", "Copy image link").takeIf { image != null },
        )
    } else null
    val linkRows = if (link != null) {
        listOf(
            MenuItem("link-open", "open_in_new", "Open in new tab"),
            MenuItem("link-copy", "content_copy", "Copy link"),
            MenuItem("link-share", "share", "Share link")
        )
    } else null
    // Groups in order: video, image, link; each group after the first opens with a divider.
    val groups = listOf(videoRows, imageRows, linkRows).filterNotNull()
    // Example: with no video, two image rows and three link rows, the first link row is the only
    // one marked divided.
    val items = groups.flatMapIndexed { index, group ->
        group.mapIndexed { i, item ->
            if (index > 0 && i == 0) item.copy(divider = true) else item
        }
    }

    // Keying the effect on press makes unpress run once for each empty press.
    if (items.isEmpty()) {
        // Nothing to show: dismiss the press.
        LaunchedEffect(press) { wiring.prompts.unpress() }
        return
    }

    val domain = Uri.parse(url).host?.removePrefix("www.") ?: shownAddress(url)
    // The label prefers link, then image, then video. Otherwise it names the site, and a saveImage
    // value marks the press as an image.
    val label = when {
        link != null -> shownAddress(link)
        image != null -> shownAddress(image)
        video != null -> shownAddress(video)
        else -> if (saveImage != null) "Image on $domain" else "Video on $domain"
    }

    val menuState = PressUi(press.x, press.y, label, items)
    val prompts = wiring.prompts
    val dismiss = remember(prompts) { prompts::unpress }
    // Keying on press rebuilds the handler for each new press, so a chosen item always acts on the
    // current press.
    val action = remember(wiring, press, tab) {
        { itemId: String -> onPressItem(wiring, press, tab, itemId, context) }
    }

    PressMenu(menuState, dismiss, action)
}

@Composable
fun OldWebViewScreen(onContinue: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        OldWebViewNotice(onContinue)
    }
}

/*
 * Shared Compose building blocks for the browser screens. A page-raised dialog reports its outcome
 * through one callback. A rendered page turns the Material colour scheme into CSS variables for
 * the renderer's view. A secure-window effect sets FLAG_SECURE and pauses the screen reader while
 * composed. A sign-in screen submits a token from a coroutine and shows any error text the submit
 * call returns.
 */

@Composable
fun PageDialogBox(dialog: PageDialog, onResult: (Boolean, String?) -> Unit) {
    val kind = dialog.kind
    // Seeded once from the dialog's default text, or empty when it has none, and holds what the
    // user types.
    val input = remember { mutableStateOf(dialog.defaultText ?: "") }
    val leave = kind == PageDialog.Kind.Leave
    // Dismissing and the negative button both report (false, null). The confirm button always
    // reports true with the current input, even for alerts and leave prompts where no text is
    // entered.
    PrDialog(
        if (leave) "Leave this page?" else "The page says",
        { onResult(false, null) },
        if (leave) "Leave" else "OK",
        { onResult(true, input.value) },
        // Alerts only offer the confirm button.
        if (kind == PageDialog.Kind.Alert) null else if (leave) "Stay" else "Cancel",
        { onResult(false, null) },
    ) {
        PageDialogBody(dialog, input)
    }
}

/**
 * Shows the written page [id] from the renderer's internal host at [textSize] percent, starting at
 * [scrollY]. A new [line] (the write time and the failure) or text size loads the page again; the
 * offset is handed to [rememberScroll] when the view goes, [refresh] hears the view once it is
 * made, and [leave] gets each outside link the reader taps.
 */
@Composable
@JvmName("RenderedWrittenPage")
internal fun RenderedPage(
    renderer: Renderer,
    id: String,
    line: String,
    textSize: Int,
    modifier: Modifier,
    scrollY: Int,
    rememberScroll: (Int) -> Unit,
    refresh: (View) -> Unit,
    leave: (String) -> Unit,
) {
    key(line, textSize) {
        RenderedPage(
            renderer,
            "https://custom.alvitec.internal/p/$id/",
            null,
            scrollY,
            modifier,
            textSize,
            { view -> rememberScroll(view.scrollY); (view as? android.webkit.WebView)?.destroy() },
            leave,
            refresh,
        )
    }
}

@Composable
internal fun RenderedPage(
    renderer: Renderer,
    html: String,
    baseUrl: String?,
    scrollY: Int,
    modifier: Modifier,
    textZoom: Int,
    onViewReleased: ((View) -> Unit)?,
    onLink: ((String) -> Unit)?,
    onReady: (View) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The theme's colours as CSS custom properties, paired with whether the surface is dark.
    val theme = remember(colorScheme) {
        // Each colour becomes "--name:#RRGGBB;" with alpha masked off, so an opaque surface of
        // 0xFF1C1B1F yields "--surface:#1C1B1F;". The pieces are joined with no separator.
        val css = listOf(
            "surface" to colorScheme.surface,
            "on-surface" to colorScheme.onSurface,
            "on-surface-variant" to colorScheme.onSurfaceVariant,
            "primary" to colorScheme.primary,
            "on-primary" to colorScheme.onPrimary,
            "primary-container" to colorScheme.primaryContainer,
            "on-primary-container" to colorScheme.onPrimaryContainer,
            "secondary-container" to colorScheme.secondaryContainer,
            "on-secondary-container" to colorScheme.onSecondaryContainer,
            "tertiary" to colorScheme.tertiary,
            "tertiary-container" to colorScheme.tertiaryContainer,
            "on-tertiary-container" to colorScheme.onTertiaryContainer,
            "surface-container-lowest" to colorScheme.surfaceContainerLowest,
            "surface-container-low" to colorScheme.surfaceContainerLow,
            "surface-container" to colorScheme.surfaceContainer,
            "surface-container-high" to colorScheme.surfaceContainerHigh,
            "surface-container-highest" to colorScheme.surfaceContainerHighest,
            "outline" to colorScheme.outline,
            "outline-variant" to colorScheme.outlineVariant,
            "error" to colorScheme.error,
            "on-error" to colorScheme.onError,
            "error-container" to colorScheme.errorContainer,
            "on-error-container" to colorScheme.onErrorContainer,
            "inverse-surface" to colorScheme.inverseSurface,
            "inverse-on-surface" to colorScheme.inverseOnSurface,
            "inverse-primary" to colorScheme.inversePrimary,
        ).joinToString("") { (name, color) -> "--$name:#%06X;".format(color.toArgb() and 0xFFFFFF) }
        // Surface luminance below 0.5 counts as a dark theme; this flag goes to the renderer with
        // the CSS.
        css to (colorScheme.surface.luminance() < 0.5f)
    }
    // Changing html, baseUrl or theme drops the old AndroidView, which triggers onRelease, and
    // runs the factory again. textZoom, onReady and onLink are read only when a view is created,
    // so changing them alone does not rebuild it.
    key(html, baseUrl, theme) {
        // update runs on every recomposition and pushes the latest scrollY onto the existing view.
        AndroidView(
            factory = { context ->
                renderer.createView(context, theme.first, theme.second, onReady, onLink, html, textZoom)
            },
            modifier = modifier.fillMaxSize(),
            onRelease = { view -> onViewReleased?.invoke(view) },
            update = { view -> view.scrollY = scrollY },
        )
    }
}

@Composable
fun SecureWindow() {
    val activity = LocalActivity.current
    val screenReader = LocalContext.current.wiring.screenReader
    // The screen reader stays paused for as long as this composable is in the tree and resumes
    // when it leaves.
    DisposableEffect(screenReader) {
        screenReader.pause()
        onDispose { screenReader.resume() }
    }
    DisposableEffect(activity) {
        // Does nothing when there is no activity. The flag is removed on dispose so it only covers
        // this composable's lifetime.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

@Composable
fun SignInScreen(onSignIn: suspend (String) -> String?) {
    // Only the token survives configuration changes; busy and error start fresh.
    val token = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so focus and the keyboard are requested once on first composition.
    LaunchedEffect(Unit) {
        requester.requestFocus()
        keyboard?.show()
    }
    val submit: () -> Unit = {
        scope.launch {
            busy.value = true
            // onSignIn returns an error message, or null on success, which clears any earlier
            // error.
            error.value = onSignIn(token.value)
            busy.value = false
        }
    }
    Surface(Modifier.fillMaxSize()) {
        SignInForm(requester, token, busy, error, submit)
    }
}

/*
 * Builds the bottom sheet that shows one agent task's state and lets the user approve it, answer
 * it, cancel it, retry it or close it. It also holds a dialog for keeping or dropping a saved
 * wish, and helpers that leave a shield-blocked page, word autofill results, and read or write
 * text-only zip backups. TaskSheet collects the task board, task changes and pending sign-in
 * questions, folds them into one TaskView, and hands that view to a gate composable chosen by its
 * kind. Gates launch engine calls in the sheet's remembered coroutine scope, which Compose cancels
 * when the sheet leaves composition.
 */

@Composable
fun TaskSheet(wiring: Wiring, id: String, onClose: () -> Unit) {
    val taskWork = wiring.taskWork
    val board by taskWork.tasks.collectAsStateWithLifecycle()
    val taskLines by wiring.tasks.active.collectAsStateWithLifecycle()
    val pending by wiring.signInApprovals.questions.collectAsStateWithLifecycle()
    // The three collected values are only remember keys, so any change to the board, task lines or
    // pending questions rebuilds the view from the engine. None of their contents is read inside.
    val view: TaskView? = remember(id, board, taskLines, pending) {
        val engine = taskWork.engine
        val state = engine.state(id)
        val active = engine.active
        // A task the engine no longer knows yields a null view, which closes the sheet below.
        if (state == null) return@remember null
        val title = engine.title(id)
        val approval = taskWork.approval(id)
        // Precedence is fixed: a pending approval hides an open need, and either one hides the
        // run-state views built further down.
        if (approval != null) return@remember TaskView.Approve(id, title, approval)
        val need = taskWork.needs.open(id)
        if (need != null) return@remember TaskView.Needs(id, title, need)
        // The latest stored run of this task, if any.
        val run = listOf(id)
            .mapNotNull { engine.q.task(it).executeAsOneOrNull() }
            .maxByOrNull { it.updated }
            ?.let { task ->
                TaskRun(
                    task.id, task.title, TaskState.entries.first { it.key == task.state },
                    task.summary, Tasks.steps(task.steps), task.run_started, task.updated,
                )
            }
        // Ordinal 0 waits, 1 works; the rest have ended.
        when (state.ordinal) {
            // The live status line from the engine's active list is preferred, with "Working" when
            // the task is not listed.
            0 -> TaskView.Waiting(id, title, active.value.firstOrNull { it.id == id }?.line ?: "Working")
            1 -> {
                // The status note is preferred over its line. With no stored run, the start time
                // falls back to 0 and the step list is empty.
                val status = active.value.firstOrNull { it.id == id }
                TaskView.Working(
                    id, title, status?.note ?: status?.line ?: "Working",
                    run?.since ?: 0L, run?.steps ?: emptyList(),
                )
            }
            else -> {
                // Strips a leading "Stopped:" from the stored summary. For example, "Stopped:
                // network down" becomes "network down", and a bare "Stopped" or a blank summary
                // becomes null.
                val note = run?.summary?.trim()?.removePrefix("Stopped:")?.trim()
                    ?.takeIf { it.isNotEmpty() && it != "Stopped" }
                val summary = when (state.ordinal) {
                    2 -> note ?: "Done"
                    // With the note "network down", ordinal 5 reads "Stopped · network down".
                    // Without a note it reads just "Stopped".
                    5 -> if (note != null) "Stopped \u00b7 $note" else "Stopped"
                    else -> note ?: "Couldn't finish"
                }
                // Retry is offered for every ended state except Done.
                TaskView.Ended(id, title, state, summary, state != TaskState.Done)
            }
        }
    }
    if (view == null) {
        // Keyed on id, so onClose fires once per missing task rather than on every recomposition,
        // and nothing else is drawn.
        LaunchedEffect(id) { onClose() }
        return
    }
    val close = onClose
    val resolving = rememberCoroutineScope()
    DisposableEffect(id) {
        onDispose { }
    }
    val go = close
    val copy: @Composable ColumnScope.() -> Unit = {
        val tokens = LocalTokens.current
        val fonts = LocalFonts.current
        when (view) {
            is TaskView.Approve -> approveGate(view, wiring, resolving, close, fonts, tokens)
            is TaskView.Needs -> needsGate(view, wiring, resolving, close, go, fonts, tokens)
            is TaskView.Waiting -> { Text(view.line, color = tokens.ink, style = MuTyp.font(fonts.voice)); Spacer(Modifier.height(24.dp)); MuGhost("Close", close) }
            is TaskView.Working -> workingGate(view, wiring, resolving, close, tokens, fonts)
            is TaskView.Ended -> endedGate(view, wiring, resolving, close, tokens, fonts)
        }
    }
    KitSheet(onDismiss = close) { Column { copy() } }
}

@Composable
private fun ColumnScope.workingGate(view: TaskView.Working, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope, onClose: () -> Unit, tokens: Tokens, fonts: Fonts) {
    // Emits the whole seconds since the run started, once a second. A start 90 000 ms ago shows
    // 90. Keyed on the task id, so the ticker restarts only for a different task, and
    // lifecycle-aware collection pauses it while the screen is not started.
    val elapsed by remember(view.id) { flow { while (true) { emit((System.currentTimeMillis() - view.since) / 1000); kotlinx.coroutines.delay(1000) } } }.collectAsStateWithLifecycle(initialValue = 0L)
    val working = view.id
    val done = steps(view.steps)
    Text(
        view.doing, color = tokens.ink,
        style = MuTyp.font(fonts.voice).copy(fontSize = 16.sp, lineHeight = 23.sp),
    )
    Spacer(Modifier.height(8.dp))
    if (done.isNotEmpty()) {
        TaskSteps(done, tokens, fonts, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
    }
    Row(
        Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            MuSpinner(tone = tokens.oldGold, size = 12.dp, modifier = Modifier.padding(end = 6.dp))
            Text("Running · ${engineFuge(elapsed.toInt())}", color = tokens.ink2, fontSize = 11.sp)
        }
        Row {
            // The sheet closes inside the coroutine, only after cancel returns. Minimise closes at
            // once and does not call the engine.
            MuGhost("Cancel") { resolving.launch { wiring.taskWork.stop(working); onClose() } }
            Spacer(Modifier.width(4.dp))
            MuGhost("Minimise", onClose)
        }
    }
}

@Composable
private fun ColumnScope.endedGate(view: TaskView.Ended, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope, onClose: () -> Unit, tokens: Tokens, fonts: Fonts) {
    val stopping = view.id
    MuQuiet(
        "${view.title} · " + view.state.name, tokens, fonts,
    )
    Spacer(Modifier.height(8.dp))
    MuVerdict(view.summary, view.state == TaskState.Stopped, tokens, fonts)
    Spacer(Modifier.height(20.dp))
    Row(Modifier.fillMaxWidth()) {
        if (view.retry) {
            MuButton("Try again", {
                resolving.launch { wiring.taskWork.engine.retry(stopping); onClose() }
            }, Modifier.weight(1f))
            Spacer(Modifier.width(7.dp))
        }
        MuButton("Done", onClose, Modifier.weight(1f))
    }
}

@Composable
private fun ColumnScope.approveGate(
    task: TaskView.Approve, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope,
    onClose: () -> Unit, fonts: Fonts, tokens: Tokens,
) {
    val gated = task.id
    val held = task.approval
    Text(
        task.title, color = tokens.ink,
        style = MuTyp.font(fonts.jot).copy(fontSize = 17.sp, lineHeight = 23.sp),
    )
    // What the approval asks, such as a sign-in the task wants to make.
    val anchor = held.text
    Text(anchor, color = tokens.ink2, fontSize = 12.sp)
    Spacer(Modifier.height(18.dp))
    Row {
        MuButton("Approve", {
            // Hold off follows the same order with the decline.
            wiring.taskWork.allowSignIn()
            onClose()
        }, Modifier.weight(1f))
        Spacer(Modifier.width(7.dp))
        MuGhost("Hold off", {
            wiring.taskWork.declineSignIn()
            onClose()
        })
    }
}

@Composable
private fun ColumnScope.needsGate(view: TaskView.Needs, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope, onClose: () -> Unit, go: () -> Unit, fonts: Fonts, tokens: Tokens) {
    val gated = view.id
    val held = view.need
    Text(
        held.question, color = tokens.ink,
        style = MuTyp.font(fonts.jot).copy(fontSize = 17.sp, lineHeight = 23.sp),
    )
    Spacer(Modifier.height(18.dp))
    // An option or Done answers the need (as LivePageLambda24 kind 16 does):
    // Done marks it done, an option is the choice; needsTick rises either way.
    val answer = { choice: String ->
        if (held.reply == com.alvitec.core.agents.Reply.Done) wiring.taskWork.needs.done(held.id) else wiring.taskWork.needs.choose(held.id, choice)
        wiring.taskWork.needsTick.value = wiring.taskWork.needsTick.value + 1
        go()
    }
    when (held.reply) {
        com.alvitec.core.agents.Reply.Choice -> held.options.forEach { option -> MuGhost(option, { answer(option) }) }
        com.alvitec.core.agents.Reply.Done -> MuButton("Done", { answer("done") })
        else -> MuButton("Give answers", {
            // The approval is looked up again when the coroutine runs and is skipped if it is gone
            // by then. go() does not wait for it.
            resolving.launch { if (wiring.taskWork.approval(gated) != null) wiring.taskWork.allowSignIn() }
            go()
        })
    }
}

@Composable
fun WishDialog(wiring: Wiring, id: Long, onDismiss: () -> Unit) {
    // The wish is read from the store once per id. A missing row or an unparsable one dismisses
    // the dialog once and draws nothing.
    val wish = remember(id) {
        wiring.wishes.q.get(id).executeAsOneOrNull()?.let { with(Wishes) { it.wish() } }
    }
    if (wish == null) {
        LaunchedEffect(id) { onDismiss() }
        return
    }
    // Drop deletes the wish before dismissing, while Keep only dismisses.
    val drop = remember(wiring, id) {
        {
            wiring.wishes.drop(id)
            onDismiss()
        }
    }
    PrDialog(wish.title, onDismiss, "Keep", onDismiss, "Drop", drop, wish.does.icon) {
        WishPreview(wish)
    }
}

// Backs out of a page the shield blocked, else steps back, else returns to the opener or closes.
private fun leave(tab: Tab, wiring: Wiring, onClose: () -> Unit) {
    val env = tab.env
    val current = tab.current
    // Only a Failed shield changes anything. With no failure, stepped stays true and the function
    // returns without navigating or closing.
    val failed = current.value.shield as? Shield.Failed
    var stepped = true
    if (failed != null) {
        val live = env.live(tab)
        // A Safe Browsing block is declined, and the shield is reset to the site's initial state,
        // or to None when the URL has no site. Because stepped stays true, the tab is neither
        // stepped nor closed.
        if (failed.safeBrowsing) {
            live.answerSafeBrowsing(false)
            current.update { state ->
                val site = env.site(state.url)
                state.copy(shield = if (site != null) env.security.initial(site) else Shield.None)
            }
        } else {
            stepped = live.step(-1)
        }
    }
    // The opener is tried only when stepping back failed, and the tab closes only when that also
    // fails.
    if (!stepped && !wiring.browser.backToOpener(tab)) {
        onClose()
    }
}

internal fun filledWhat(slots: Set<Slot>): String {
    // Slots outside the listed ordinals add nothing, and distinct keeps each kind at its first
    // position in the set's order.
    val kinds = slots.mapNotNull { slot ->
        when (slot.ordinal) {
            0, 1 -> "email"
            11, 12, 13 -> "name"
            14 -> "phone"
            in 15..20 -> "address"
            else -> null
        }
    }.distinct()
    // Email, name and phone give "the email, name and phone". A single kind gives, for example,
    // "the address", and no known kind gives "the fields".
    return when (kinds.size) {
        0 -> "the fields"
        1 -> "the " + kinds[0]
        else -> "the " + kinds.dropLast(1).joinToString(", ") + " and " + kinds.last()
    }
}

internal fun report(wiring: Wiring, line: MutableState<LineState?>, result: FillResult) {
    if (result !is FillResult.Refused) return
    val reason = result.reason
    // Only Refused results touch the line, so other results leave the current message in place. A
    // locked vault clears the line when the device has a secure lock screen and asks for one
    // otherwise. Any other reason is shown as an error.
    line.value = if (reason != "The vault is locked.") {
        LineState(reason, "error")
    } else if (wiring.vaultKeys.context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure != true) {
        LineState("Passwords need a screen lock", "error")
    } else {
        null
    }
}

/**
 * Keys keep the archive's entry order, and directory entries are skipped. ZipInputStream.use also
 * closes the stream passed in.
 */
internal fun unzip(stream: InputStream): LinkedHashMap<String, String> {
    val files = LinkedHashMap<String, String>()
    ZipInputStream(stream).use { zip ->
        var total = 0L
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory) {
                // The entry is read fully into memory before the running total is checked.
                val bytes = zip.readBytes()
                total += bytes.size
                // Refuse backups that unpack to more than 512 MiB.
                if (total > 536_870_912L) {
                    throw IllegalStateException("backup too large")
                }
                // Bytes are decoded as UTF-8. If a name repeats, the later content replaces the
                // earlier but keeps the first entry's position in the map.
                files[entry.name] = bytes.decodeToString()
            }
        }
    }
    return files
}

internal fun zip(files: Map<String, String>, stream: OutputStream) {
    // Entries are written in the map's iteration order as UTF-8 text. Closing the zip finishes the
    // archive and also closes the caller's stream.
    ZipOutputStream(stream).use { zip ->
        for ((name, text) in files) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.encodeToByteArray())
            zip.closeEntry()
        }
    }
}

/*
 * Turns the app's live account, sign-in and voice state into the design kit's models. The mic
 * model collects the voice and speech-model flows into a MicState and pairs it with a toggle. The
 * toggle checks permission, vault unlock and model download in that order before starting voice.
 */

// The real wiring behind the design kit's presentation models: the app's
// live state becomes the kit's models.

@OptIn(ExperimentalTime::class)
fun accountState(wiring: Wiring, me: Me?): AccountState {
  val today = UtcDate.of(Clock.System.now())
  // Month-end projection from the spend so far.
  val spend = me?.let { it.spentUsd / today.day * today.daysInMonth }
  return AccountState(
    spend = spendLabel(me) ?: "Not known yet",
    spent = me?.let { (it.spentUsd / it.monthlyUsd).toFloat().coerceIn(0f, 1f) } ?: 0f,
    pace = spend?.let { "On pace for ${usd(it)} this month" }.orEmpty(),
    phone = "${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
  )
}

/**
 * Text, icon, action and detail pass through unchanged. Only the subtype picks the line kind.
 */
fun SignInLine.line(): LineState = LineState(
  text = text,
  icon = icon,
  action = action,
  kind = when (this) {
    is SignInLine.Offer -> LineKind.Need
    is SignInLine.Working -> LineKind.Running
    is SignInLine.Ended -> LineKind.Result
  },
  detail = detail,
)

/** [signIn]'s line, for callers that pass the sign-in line in. */
@JvmName("lineOf")
fun line(signIn: SignInLine): LineState = signIn.line()

/** The mic's live state for the kit, with the tap that toggles it. */
@Composable
fun rememberMic(wiring: Wiring, setNow: (String) -> Unit): MicModel {
  val voice = wiring.voice
  val state by voice.state.collectAsStateWithLifecycle()
  val hearing by voice.hearing.collectAsStateWithLifecycle()
  val words by voice.words.collectAsStateWithLifecycle()
  val recognizing by voice.recognizing.collectAsStateWithLifecycle()
  val modelStatus by wiring.speechModel.status.collectAsStateWithLifecycle()

  val ctx = LocalActivity.current

  val toggle: () -> Unit = {
    setNow("")
    val s = wiring.voice.state.value
    when {
      // Any state outside these four, such as Unavailable or a media pause, runs the setup steps.
      // Only the first unmet step acts, so each tap moves forward one step.
      s != VoiceState.On && s != VoiceState.Paused(PauseReason.Background) &&
        s != VoiceState.Muted && s != VoiceState.Paused(PauseReason.Permission) -> {
        // The microphone is asked for first; the vault unlock comes after it.
        if (ctx == null || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
          PackageManager.PERMISSION_GRANTED
        ) {
          if (!wiring.voice.askMic()) setNow("Grant the microphone, then tap again.")
        } else if (!wiring.vault.unlocked()) {
          // The vault opens behind the screen lock; the next tap goes on from there.
          wiring.unlock("Unlock to use voice") {}
        }
        else if (modelStatus is ModelStatus.Downloading) { /* still arriving */ }
        else wiring.voice.start { phrase ->
          setNow("Heard: “${looseClip(phrase, 46)}”")
        }
      }
      // A background pause matches no branch, so the tap only clears the message.
      s == VoiceState.Muted -> wiring.voice.unmute()
      s == VoiceState.On -> wiring.voice.mute()
      s == VoiceState.Paused(PauseReason.Permission) -> {
        // A permission pause asks again and shows a hint if the request cannot be made.
        if (!wiring.voice.askMic()) setNow("No microphone. Open Settings to allow it.")
      }
    }
  }

  val mic = when {
    state == VoiceState.On ||
      state == VoiceState.Paused(PauseReason.Background) ->
      MicState.Listening(hearing, words.takeIf { hearing }, recognizing > 0)
    state == VoiceState.Muted -> MicState.Muted
    state == VoiceState.Unavailable ->
      MicState.Waiting(
        (modelStatus as? ModelStatus.Downloading)?.fraction,
      )
    state == VoiceState.Paused(PauseReason.Permission) -> MicState.NoPermission
    // Only a media pause is flagged true. Every other pause reason shows as false.
    state == VoiceState.Paused(PauseReason.Media) -> MicState.Paused(true)
    state is VoiceState.Paused -> MicState.Paused(false)
    else -> throw NoWhenBranchMatchedException()
  }
  return MicModel(mic, toggle)
}

/*
 * Builds the password and fill state for one browser tab and returns it as a PageVaultUi of
 * display state and callbacks. It collects vault changes and received codes, keeps a set of
 * per-tab state holders, and derives from them a detected save offer, a list of fill choices for
 * the focused field, one status line and a fill strip. The same MutableState holders are passed to
 * answerTabRequests, LiveFillSignInAction, LiveFillKtExternalLambda5 and manageFill, so those helpers and this composable
 * read and write one shared copy. Most holders are keyed by tabId, so switching tabs starts from
 * empty state.
 */

/** What the page vault asks the browser to do, as a command text (for example an address to open). */
typealias BrowserAction = String

@Composable
fun rememberPageVault(
    wiring: Wiring,
    tab: Tab,
    state: TabState,
    onAction: (BrowserAction) -> Unit,
): PageVaultUi {
    val codes = wiring.codes
    val vault = wiring.vault
    val tabId = tab.id
    val asks = state.asks
    val url = state.url
    val focus = state.focus
    val scope = rememberCoroutineScope()
    // Collected as state so that vault edits recompose this composable and re-run detected and
    // choiceList, which both use vaultChanges as a key.
    val vaultChanges by vault.changes.collectAsStateWithLifecycle()
    val received by codes.received.collectAsStateWithLifecycle()
    // Holds the prompt shown when the vault asks to be unlocked.
    val unlockPrompt = remember(tabId) { arrayOf("Unlock Passwords") }
    // The lambda reads unlockPrompt[0] each time it runs instead of capturing the string, so a
    // later write to that slot is used by the next unlock.
    val unlock = remember(tabId) {
        { onUnlocked: () -> Unit -> wiring.unlock(unlockPrompt[0], onUnlocked) }
    }
    // Each holder below is created again when tabId changes, so a new tab starts with no line, no
    // pending save and no running fill.
    val needsUnlock = remember(tabId) { mutableStateOf<SignInLine.Working?>(null) }
    val needsVerify = remember(tabId) { mutableStateOf<SignInLine.Ended?>(null) }
    val pendingSave = remember(tabId) { mutableStateOf<SignInLine.Offer?>(null) }
    val accepted = remember(tabId) { mutableStateOf<SignInLine.Offer?>(null) }
    val fillingIdentity = remember(tabId) { mutableStateOf<Job?>(null) }
    val identityBlocked = remember(tabId) { mutableStateOf<IdentityNeed?>(null) }
    val sheetSync = remember(tabId) { mutableStateOf<LineState?>(null) }
    val note = remember(tabId) { mutableStateOf<LineState?>(null) }
    val pickerLine = remember(tabId) { mutableStateOf<SignInLine.Picker?>(null) }
    val fillingCode = remember(tabId) { mutableStateOf<String?>(null) }
    val savedOn = remember(tabId) { mutableStateOf<String?>(null) }
    val revealReceived = remember(tabId) { mutableStateOf(0) }
    // Unlike the other holders, this one uses rememberSaveable, so the manage sheet's open flag
    // survives recreation.
    val manageOpen = rememberSaveable(tabId) { mutableStateOf(false) }
    val dismissed = remember(tabId) { mutableStateOf(false) }
    val fillTarget = remember(tabId) { mutableStateOf<FieldFocus?>(null) }
    val generator = remember(tabId) { mutableStateOf<GeneratorState?>(null) }
    // A sheet result and a picker line are never kept together: a new result clears the picker.
    LaunchedEffect(sheetSync.value) {
        if (sheetSync.value != null) pickerLine.value = null
    }
    // An ended sign-in line clears itself once it has been shown.
    LaunchedEffect(needsVerify.value) {
        val ended = needsVerify.value ?: return@LaunchedEffect
        // If needsVerify changes during the delay, this effect is cancelled and restarted for the
        // new value. The equality check makes sure only the same ended line is cleared.
        delay(ended.shownFor)
        if (needsVerify.value == ended) needsVerify.value = null
    }
    // Moving to another site clears the unlock, verify and note lines. Navigating within the same
    // site keeps them.
    val site = PublicSuffixSites.site(url)
    LaunchedEffect(site) {
        needsUnlock.value = null
        needsVerify.value = null
        note.value = null
    }
    // Navigating away puts the last result away.
    LaunchedEffect(tabId) {
        // drop(1) skips the URL emitted when collection starts, so only later navigations clear
        // the sheet result and the code fill.
        snapshotFlow { tab.current.value.url }.drop(1).collect {
            sheetSync.value = null
            fillingCode.value = null
        }
    }
    // A failed shield turns off offer detection and hides fill options. The strip then only
    // explains why.
    val pagePinned = tab.current.value.shield is Shield.Failed
    val codeField = focus != null && Slots.of(focus.field, false) == Slot.Code
    // Keyed on codeField: codes.lead runs when focus enters a code field, and codes.fade runs when
    // focus leaves it or this composable leaves composition. Non-code fields register nothing.
    DisposableEffect(codeField) {
        if (!codeField) return@DisposableEffect onDispose { }
        wiring.codes.lead(wiring.smsConsent)
        onDispose { wiring.codes.fade(wiring.smsConsent) }
    }
    // The page counts as loaded only once progress reaches 100.
    val active = state.progress >= 100
    // A change in any key restarts the producer. revealReceived is a counter, so bumping it forces
    // a new offer lookup even when nothing else changed. The value stays null while the page is
    // loading or pinned.
    val detected = produceState<SignInLine.Offer?>(
        null,
        state.asks,
        state.url,
        active,
        vaultChanges,
        state.shield,
        tab.documents,
        revealReceived.value,
    ) {
        value = if (!active || pagePinned) {
            null
        } else {
            wiring.vault.offer(tab, state)
        }
    }.value
    // Once the page is loaded and no verify line is showing, a pending save is settled. Its result
    // becomes the verify line and the pending save is cleared. asks is a key so that a change in
    // the page's asks re-runs this check.
    LaunchedEffect(needsVerify.value, asks, active) {
        if (!active || needsVerify.value != null) return@LaunchedEffect
        val pending = pendingSave.value ?: return@LaunchedEffect
        needsVerify.value = wiring.vault.settle(pending, state)
        pendingSave.value = null
    }
    // The offer is hidden when it was dismissed on this exact URL (savedOn == url) or while an
    // unlock or verify line is up. For example, dismissing on page X sets savedOn to X, and the
    // offer comes back only when the URL differs.
    val found = detected?.takeIf {
        savedOn.value != url &&
            needsUnlock.value == null &&
            needsVerify.value == null
    }
    val asksLogin = Ask.Login in asks

    // Built once for this composable's lifetime, with no key, so it does not reset when tabId
    // changes.
    val choices = remember {
        FillChoices(vault, codes)
    }
    // The when below takes the first branch that matches, so branch order decides the choices. For
    // a code field, each site login holding Totp becomes OneTimeCode(item, null), followed by at
    // most one OneTimeCode(null, latest received code).
    val choiceList = remember(focus, vaultChanges, received, found, asksLogin) {
        if (focus == null) return@remember emptyList<FillChoice>()
        val slot = Slots.of(focus.field, false)
        // Only Login items for the focused URL's site. A URL with no site gives an empty list.
        val logins = PublicSuffixSites.site(focus.url)
            ?.let { choices.vault.forSites(listOf(it)) }
            .orEmpty()
            .filter { it.kind == Kind.Login }
        // Looked up only by the branches that need them.
        val items = lazy { choices.items() }
        val people = lazy { choices.people(items.value, slot) }
        val built = when {
            slot == Slot.NewPassword ->
                listOf(FillChoice.StrongPassword)
            slot == Slot.Code -> buildList<FillChoice> {
                logins.filter { Holds.Totp in it.has }
                    .forEach { add(FillChoice.OneTimeCode(it, null)) }
                choices.codes.latest()?.let {
                    add(FillChoice.OneTimeCode(null, it))
                }
            }
            slot in setOf(
                Slot.CardNumber,
                Slot.CardHolder,
                Slot.CardExpiry,
                Slot.CardExpMonth,
                Slot.CardExpYear,
                Slot.CardCode,
            ) -> {
                items.value.filter { it.kind == Kind.Card && it.fills(slot) }
                    .map { FillChoice.Payment(it) }
            }
            slot.identity -> people.value
            // A sign-in field lists accounts, except for an email field when the site has no
            // logins. That case falls through to the people branch below.
            FillChoices.signIn(focus, asksLogin) && (
                logins.isNotEmpty() ||
                    slot != Slot.Email
                ) -> logins.map { FillChoice.Account(it) }
            slot == Slot.Email -> people.value
            else -> emptyList<FillChoice>()
        }
        // Accounts the page already offers to save are left out.
        built.filterNot { choice ->
            choice is FillChoice.Account &&
                found != null && (
                    choice.item.id == found.item ||
                        choice.item.username.isNotEmpty() &&
                        choice.item.username.equals(found.who, ignoreCase = true)
                    )
        }
    }
    // Runs once per tab and is cancelled when tabId changes. It receives the same holders the
    // strip reads.
    LaunchedEffect(tabId) {
        answerTabRequests(
            wiring = wiring,
            tab = tab,
            needsVerify = needsVerify,
            unlockPrompt = unlockPrompt,
            scope = scope,
            identityBlocked = identityBlocked,
            pendingSave = pendingSave,
            accepted = accepted,
            needsUnlock = needsUnlock,
            unlock = unlock,
            savedOn = savedOn,
            fillTarget = fillTarget,
            dismissed = dismissed,
            manageOpen = manageOpen,
            fillingIdentity = fillingIdentity,
            sheetSync = sheetSync,
            pickerLine = pickerLine,
            note = note,
        )
    }
    val gen = generator.value
    // The dialog shows while generator is non-null. Option changes replace it with a copy, and
    // each closing path sets it back to null.
    if (gen != null) {
        val context = LocalContext.current
        GeneratorDialog(
            gen,
            { length: Int -> generator.value = regeneratePassword(gen.copy(length = length)) },
            { digits: Boolean -> generator.value = regeneratePassword(gen.copy(digits = digits)) },
            { symbols: Boolean -> generator.value = regeneratePassword(gen.copy(symbols = symbols)) },
            { generator.value = regeneratePassword(gen) },
            {
                generator.value = null
                // The target is read before launching, so the password goes to the field recorded
                // when the manage sheet opened. The fill result becomes the sheet line.
                val target = fillTarget.value
                scope.launch {
                    sheetSync.value = wiring.fillGenerated(tab, target, gen.password)
                }
            },
            {
                // Copying to the clipboard closes the dialog without filling.
                VaultClipboard.copy(context, "Password", gen.password, true)
                generator.value = null
            },
            { generator.value = null },
        )
    }
    // The offer moves into the strip as a save option only when a sign-in field other than a
    // new-password field has focus and the page is not pinned. Otherwise it stays null and the
    // offer may show as a line.
    val stripOffer = state.focus?.takeUnless {
        pagePinned || Slots.of(it.field, false) == Slot.NewPassword
    }.takeIf {
        it != null && FillChoices.signIn(it, asksLogin)
    }?.let {
        found
    }
    // The first non-null entry wins. For example, if both note and needsVerify are set, the note
    // is shown and the verify line waits.
    val stripLine = when {
        needsUnlock.value != null -> line(needsUnlock.value!!)
        fillingIdentity.value != null -> LineState(
            text = "Filling from your identity",
            icon = "person",
            action = "Stop",
            kind = LineKind.Running,
        )
        fillingCode.value != null -> LineState(
            text = "Saved",
            icon = "key",
            action = "Open",
        )
        sheetSync.value != null -> sheetSync.value
        note.value != null -> note.value
        needsVerify.value != null -> line(needsVerify.value!!)
        // The offer is shown as a line only when the strip is not already carrying it.
        found != null &&
            stripOffer == null -> line(found)
        else -> null
    }
    // True when a focused, unpinned page has at least one received code among the choices.
    val receiving = state.focus != null &&
        !pagePinned &&
        choiceList.any {
            it is FillChoice.OneTimeCode && it.received != null
        }
    // Each change of receiving disposes the old effect, which calls shutOff, before calling tuneIn
    // with the new value.
    DisposableEffect(receiving) {
        CodeCapture.tuneIn(wiring.smsConsent, receiving)
        onDispose { CodeCapture.shutOff() }
    }
    // No strip without focus, or when there are no choices and the field is not a sign-in field.
    val fillStrip = state.focus?.let {
        val offerable = FillChoices.signIn(it, asksLogin)
        if (choiceList.isEmpty() &&
            !offerable
        ) {
            return@let null
        }
        // A pinned page gets no fill options, only the explanation.
        val options = if (pagePinned) {
            emptyList()
        } else choiceList.map { choice ->
            val yourItem = vault.own()
            when (choice) {
                is FillChoice.Account -> {
                    val item = choice.item
                    FillOption(
                        "item:${item.id}",
                        "key",
                        item.username.ifEmpty {
                            item.title
                        },
                    )
                }
                FillChoice.StrongPassword -> FillOption(
                    id = "strong",
                    icon = "password",
                    label = "Strong password",
                )
                is FillChoice.OneTimeCode -> choice.received
                    ?.let {
                        FillOption(
                            "code:${it.id}",
                            "pin",
                            it.code,
                        )
                    } ?: choice.item!!.let { item ->
                    FillOption(
                        id = "totp:${item.id}",
                        icon = "pin",
                        label = item.title + " code",
                    )
                }
                is FillChoice.Payment -> FillOption(
                    "item:${choice.item.id}",
                    "credit_card",
                    choice.item.hint.ifEmpty {
                        choice.item.title
                    },
                )
                is FillChoice.Person -> {
                    // The owner's own item reads "Your details · " plus the hint, or the title
                    // when the hint is empty. Other people join the non-blank title and hint with
                    // a middle dot, and toSet drops a duplicate, so a title and hint of "Home" and
                    // "Home" give "Home".
                    val personal = choice.item
                    val label = personal.title
                    val detail = personal.hint
                    FillOption(
                        "item:${personal.id}",
                        "person",
                        if (personal.id == yourItem) {
                            "Your details \u00b7 " + detail
                                .ifEmpty { label }
                        } else {
                            listOf(label, detail)
                                .filter {
                                    it.isNotBlank()
                                }
                                .toSet()
                                .joinToString(" \u00b7 ")
                        },
                    )
                }
            }
        }
        // manageable follows whether the field is a sign-in field, and save carries the offer's
        // text when the strip holds it.
        FillStripState(
            options = options,
            failed = pagePinned,
            logins = offerable,
            offer = stripOffer?.let {
                FillOption(
                    "offer",
                    "login",
                    it.text,
                )
            },
        )
    }
    // Mirrors the stripLine priority: this is true exactly when the line came from the found
    // branch.
    val contextual = needsUnlock.value == null &&
        fillingIdentity.value == null &&
        fillingCode.value == null &&
        sheetSync.value == null &&
        note.value == null &&
        needsVerify.value == null &&
        found != null &&
        stripOffer == null
    val tabSignIn = signInOf(tab)
    val onLineAction = LiveFillSignInAction(
        state, onAction, tab, found, needsVerify, needsUnlock, tabSignIn.job, savedOn, fillingIdentity,
        fillingCode, sheetSync, tabSignIn.opens, note, tabSignIn.item, unlockPrompt, wiring, scope,
        tabSignIn.words, vaultSource(wiring, unlockPrompt),
    )
    // Closes whichever line is showing; closing the offer keeps it away on this page.
    val onLineDismiss = {
        when {
            needsUnlock.value != null -> needsUnlock.value = null
            // The running identity fill is cancelled before its job reference is dropped, so Stop
            // actually halts it.
            fillingIdentity.value != null -> {
                fillingIdentity.value?.cancel()
                fillingIdentity.value = null
            }
            fillingCode.value != null -> fillingCode.value = null
            sheetSync.value != null -> sheetSync.value = null
            note.value != null -> note.value = null
            needsVerify.value != null -> needsVerify.value = null
            // Dismissing the offer records the current URL in savedOn, which keeps found null
            // until the URL changes.
            found != null -> savedOn.value = state.url
        }
    }
    // A picked option: case 0 of LiveFillKtExternalLambda5.
    val onFill = LiveFillKtExternalLambda5(
        found, state, wiring, tab, unlockPrompt, scope, tabSignIn.job, tabSignIn.item, tabSignIn.words,
        needsVerify, needsUnlock, vaultSource(wiring, unlockPrompt), savedOn, accepted, fillTarget, generator,
        sheetSync,
    ) as (FillOption) -> Unit
    // The focused field is recorded when the sheet opens, so actions taken later apply to it even
    // if focus moves.
    val openManage = {
        fillTarget.value = state.focus
        manageOpen.value = true
    }
    // Closing the sheet also sets dismissed, which is passed to the helpers.
    val closeManage = {
        manageOpen.value = false
        dismissed.value = true
    }
    val onManageAction = { action: FillAction ->
        manageFill(
            action = action,
            found = found,
            state = state,
            tab = tab,
            unlockPrompt = unlockPrompt,
            wiring = wiring,
            manageOpen = manageOpen,
            fillTarget = fillTarget,
            dismissed = dismissed,
            scope = scope,
            identityBlocked = identityBlocked,
            pendingSave = pendingSave,
            accepted = accepted,
            needsVerify = needsVerify,
            needsUnlock = needsUnlock,
            unlock = unlock,
            savedOn = savedOn,
            sheetSync = sheetSync,
        )
    }
    // manageOpen is read here, so opening or closing the sheet recomposes callers with the new
    // flag.
    return PageVaultUi(
        fillStrip,
        stripLine,
        contextual,
        onLineAction,
        onLineDismiss,
        onFill,
        openManage,
        manageOpen.value,
        closeManage,
        onManageAction,
    )
}

/*
 * Turns user actions in the browser UI into updates of Compose state: vault fills, regenerated
 * passwords, sign-ins, the page's site name and the status line of a video download. Each sign-in
 * function writes its state in a fixed order and then launches one coroutine whose job replaces
 * the previous one in signInJob. The sign-in callbacks report progress by rewriting line, and the
 * result goes into ended once the vault call returns.
 */

/** Makes [focus] the field in use, then runs [fill] in [scope]; its line goes to [vaultItem]. */
internal fun rememberPageVaultFill(
    scope: CoroutineScope,
    shell: MutableState<FieldFocus?>,
    wiring: Wiring,
    vaultItem: MutableState<LineState?>,
    focus: FieldFocus?,
    fill: suspend (Wiring) -> LineState?,
) {
    // The field is marked in use before the coroutine starts, so it is already set when fill runs;
    // vaultItem is set only after fill returns.
    shell.value = focus
    scope.launch {
        vaultItem.value = fill(wiring)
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
    line: MutableState<SignInLine.Working?>,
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
        ended.value = wiring.signIn.signIn(tab, item, source, prompt) { step ->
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
    line: MutableState<SignInLine.Working?>,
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
        ended.value = wiring.signIn.signInWith(tab, site, account, source) { name, step ->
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
            // For example, host "mail.example.co.uk" gives "example.co.uk"; an IP address or a
            // null result, such as for a bare public suffix, falls back to the host.
            site = parsed.topPrivateDomain()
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
        text = "Downloading video" + (download.done?.let { " · " + (it * 100).toInt() + "%" } ?: "\u2026"),
        icon = "download", action = "Stop",
        kind = LineKind.Running, detail = download.name,
    )
    // Branch order matters: a running download wins over any saved file or failure recorded on the
    // same VideoRun.
    download.saved != null -> {
        val saved = download.saved
        LineState(
            text = "Saved ${saved.name}", icon = "download_done", action = "Open",
            kind = LineKind.Result,
            detail = if (download.private) "Stays after this session" else null,
        )
    }
    // The failure text is shown as is, and the final branch covers a run with no result and no
    // failure.
    download.failure != null -> LineState(download.failure, icon = "error")
    else -> LineState("Stopped downloading the video", icon = "download")
}
