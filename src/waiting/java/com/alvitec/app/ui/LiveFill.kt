/*
 * Runs three backup flows through Android's document pickers: saving a backup as a zip file,
 * saving passwords as JSON after a confirm dialog, and reading a backup that is then confirmed in
 * a dialog. Each composable remembers a composition coroutine scope and one or two state holders,
 * then registers an activity-result launcher whose callback receives those holders along with
 * onAction. After that it either starts a one-time effect or shows PrDialog, depending on that
 * state. The rememberedValue reads are positional, so they must keep their order. When its group
 * ends, each composable installs a restart block that captures wiring and onAction.
 */
@file:Suppress("EXPOSED_PROPERTY_TYPE")
@file:OptIn(InternalComposeApi::class)

package com.alvitec.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.alvitec.app.Wiring
import com.alvitec.app.WiringLambda6
import com.alvitec.app.ui.kit.RowsComposableLambda
import com.alvitec.app.ui.kit.loweredLaunchedEffect
import com.alvitec.app.ui.kit.loweredLauncher
import com.alvitec.app.ui.kit.loweredPrDialog
import com.alvitec.core.vault.VaultLambda9
import java.lang.invoke.VarHandle
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
val lambda1646329329 = ComposableLambdaImpl(1646329329, false, RowsComposableLambda(5))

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

@JvmField
val lambda1745296526 = ComposableLambdaImpl(1745296526, false, RowsComposableLambda(6))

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
				val callback = VaultLambda9(6)
				callback.f0 = onAction
				callback.f1 = scope
				callback.f2 = pendingJson
				callback.f3 = wiring
				callback.f4 = context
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
			val content = SignInScreenLambda8(3)
			content.state = password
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
				val pick: suspend CoroutineScope.() -> Unit = { launcher.launch(arrayOf("application/zip", "application/octet-stream")) }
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
				null, false, lambda_2131218229, composer, 100688262, 192)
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
