/*
 * Drives the password vault screens from one page string: "list", "search", "item:<id>" or
 * "edit:<kind>:<id>". LivePasswords works out the lock state and asks for unlock, then picks the
 * list, search, item or edit screen and passes setPage down so every screen moves on by writing a
 * new page string. ItemScreen builds display rows from an item's metadata and opened secrets,
 * EditScreen keeps form values in state maps and saves through vault.edit or vault.insert, and
 * liveCodes builds the TOTP panel from seeds it caches. The list, item and edit screens each hold
 * a status line that clears itself three seconds after it is set, and the vault change counter is
 * the key that makes remembered reads run again.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.vault.VaultClipboard
import com.alvitec.core.vault.VaultLambda9
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.StatusUi
import com.alvitec.app.ui.kit.Whens
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.app.ui.screens.AppChipUi
import com.alvitec.app.ui.screens.CodeRowUi
import com.alvitec.app.ui.screens.CodeUi
import com.alvitec.app.ui.screens.CodesUi
import com.alvitec.app.ui.screens.CustomFieldUi
import com.alvitec.app.ui.screens.EditField
import com.alvitec.app.ui.screens.FieldKind
import com.alvitec.app.ui.screens.FieldUi
import com.alvitec.app.ui.screens.GeneratorDialog
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.app.ui.screens.PasswordEditScreen
import com.alvitec.app.ui.screens.PasswordEditState
import com.alvitec.app.ui.screens.PasswordItemScreen
import com.alvitec.app.ui.screens.PasswordItemState
import com.alvitec.app.ui.screens.PasswordsScreen
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.screens.SiteUi
import com.alvitec.app.ui.screens.VaultGroup
import com.alvitec.app.ui.screens.VaultSection
import com.alvitec.app.ui.screens.spacedCode
import com.alvitec.core.vault.Holds
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.JavaCrypto
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.PasswordRules
import com.alvitec.core.vault.Secrets
import com.alvitec.core.vault.Vault
import com.alvitec.core.vault.VaultKeyLost
import com.alvitec.core.vault.VaultList
import com.alvitec.core.vault.VaultLocked
import com.alvitec.core.vault.code
import com.alvitec.core.vault.serviceSites
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Section headings for the list; LivePasswords reads this with getValue for each kind in
 * VaultList.KINDS, so any kind in that list needs an entry here or the lookup throws.
 */
val KIND_TITLES = mapOf(
    Kind.Login to "Logins",
    Kind.Card to "Cards",
    Kind.Identity to "Identities",
    Kind.Note to "Notes"
)

/** Existing → editing that item; missing id → creating a fresh one. */
@Composable
fun EditScreen(
    wiring: Wiring,
    kind: Kind,
    id: String?,
    back: (String) -> Unit
) {
    val vault = wiring.vault
    val context = LocalContext.current

    // Fills the generator's password from its current rules.
    fun again(state: GeneratorState): GeneratorState = regeneratePassword(state)

    // Null both for a new item (id null) and for an id the vault no longer has; remembered per id
    // so recomposing doesn't read the vault again.
    val meta = remember(id) { id?.let(vault::item) }
    // Any failure to open the secrets, a locked vault included, leaves this null, so the form
    // opens with the metadata alone instead of failing.
    val secrets = remember(id) { id?.let { runCatching { vault.open(it) }.getOrNull() } }
    val fields = remember(id, kind) { VaultForms.form(kind, meta, secrets) }
    // Snapshot of the starting values; the save callback compares the live map with it to tell
    // whether anything changed.
    val initialValues = remember(id, kind) { fields.associate { it.id to it.value } }
    // Values live by field id so each row edits without touching the others.
    val values = remember(id, kind) {
        // A snapshot state map, so writing one key recomposes this screen and the new value shows
        // in its row at once.
        mutableStateMapOf<String, String>().apply { putAll(initialValues) }
    }
    // Visible metadata fields and secret hidden fields are merged into one list with positional
    // ids; for example 2 visible and 1 hidden field get ids "0", "1" and "2", and the hidden flag
    // records which store each came from.
    val initialCustom = remember(id, kind) {
        ((meta?.fields ?: emptyList()).map { it.copy(hidden = false) } +
            (secrets?.hidden ?: emptyList()).map { it.copy(hidden = true) })
            .mapIndexed { i, f -> CustomFieldUi("$i", f.name, f.value, f.hidden) }
    }
    val custom = remember(id, kind) { mutableStateOf(initialCustom) }
    // Next id for an added custom field, past the ones already numbered.
    val nextCustom = remember(id, kind) { mutableIntStateOf(initialCustom.size) }
    val initialApps = remember(id, kind) { VaultForms.apps(meta) }
    val apps = remember(id, kind) { mutableStateOf(initialApps) }
    // Labels are looked up only for the starting apps; this screen can only remove apps, so each
    // chip shown has an entry, and a package with no label shows its own name.
    val appLabels = remember(initialApps) {
        initialApps.associateWith { wiring.apps.label(it) ?: it }
    }
    // Null means the generator dialog is closed.
    val generator = remember { mutableStateOf<GeneratorState?>(null) }
    val line = remember { mutableStateOf<LineState?>(null) }
    // Keyed on the line itself, so each new message restarts the three-second timer, and setting
    // null ends the effect without another wait.
    LaunchedEffect(line.value) {
        if (line.value != null) {
            delay(3_000)
            line.value = null
        }
    }
    val scope = rememberCoroutineScope()
    val title = meta?.title ?: when (kind) {
        Kind.Login -> "New login"; Kind.Card -> "New card"
        Kind.Identity -> "New identity"; Kind.Note -> "New note"
    }
    // Rebuilt on every composition from the value map, so each row shows its latest edit; a field
    // with no value yet shows as empty.
    val rowUis = fields.map { f ->
        EditField(f.id, f.icon, f.label, values[f.id].orEmpty(), f.secret, f.action, f.lines, f.digits)
    }
    val ui = PasswordEditState(
        title = title,
        fields = ArrayList(rowUis),
        line = line.value,
        custom = custom.value,
        apps = ArrayList(apps.value.map { AppChipUi(pkg = it, name = appLabels[it] ?: it) }),
    )
    // Callbacks in order: field change, open generator, save, edit custom field, remove custom
    // field, add custom field, remove app.
    PasswordEditScreen(
        ui,
        { key, value -> values[key] = value },
        { _ -> generator.value = GeneratorState(JavaCrypto.password(PasswordRules()), 20, true, true) },
        {
            // Map and list equality compare contents, so typing a value and then restoring it
            // still counts as unchanged and leaves without saving.
            val unchanged = values.toMap() == initialValues &&
                custom.value == initialCustom && apps.value == initialApps
            if (unchanged) {
                // Leaving without changes goes back to the item page for an existing item, or to
                // the list for a new one.
                back(if (id != null) "item:$id" else "list")
            } else {
                // Saving runs in a coroutine; any exception from draft, edit or insert becomes an
                // error line and the screen stays open.
                scope.launch {
                    runCatching {
                        // An existing item is edited in place; a new one is sealed and added.
                        val draft = VaultForms.draft(kind, values.toMap(), meta, secrets, custom.value, apps.value)
                        // The block's value becomes saved: the id itself after an in-place edit,
                        // or whatever insert returns for a new item, which then names the item
                        // page.
                        if (id != null) id.also { vault.edit(it, draft) } else vault.insert(vault.sealed(draft))
                    }
                        .onSuccess { saved -> back("item:$saved") }
                        .onFailure { line.value = LineState(it.message ?: "Couldn't save", "error") }
                }
            }
        },
        { changed -> custom.value = custom.value.map { if (it.id == changed.id) changed else it } },
        { key -> custom.value = custom.value.filterNot { it.id == key } },
        { custom.value = custom.value + CustomFieldUi("${nextCustom.intValue++}", "", "", false) },
        { pkg -> apps.value = apps.value - pkg },
    )
    // While generator state is set the dialog shows; each option change copies the state with the
    // new setting and has again produce a fresh password for it.
    generator.value?.let { g ->
        GeneratorDialog(
            g,
            { length -> generator.value = again(g.copy(length = length)) },
            { on -> generator.value = again(g.copy(digits = on)) },
            { on -> generator.value = again(g.copy(symbols = on)) },
            { generator.value = again(g) },
            {
                // Writes under the "password" key of the value map, so the row with that id shows
                // it and it counts as a change at save.
                values["password"] = g.password
                generator.value = null
            },
            {
                // Copied with the fourth argument true, the same flag this file passes for secret
                // fields.
                VaultClipboard.copy(context, "Password", g.password, true)
                generator.value = null
            },
            { generator.value = null },
        )
    }
}

/**
 * Shows one item read-only: it reads metadata and secrets again whenever session changes, turns
 * every non-blank value into a plain or secret row, ticks a one-second clock while the item has a
 * TOTP seed, and sends copy, reveal, edit, move, set-as-own and delete actions back as page
 * changes or vault calls. A missing item sends the page back to the list and a locked vault shows
 * nothing.
 */
@Composable
internal fun ItemScreen(
    wiring: Wiring,
    id: String,
    session: Int,
    line: LineState?,
    list: LazyListState,
    searching: MutableState<Boolean>,
    picks: MutableState<List<SiteUi>>,
    setPage: (String) -> Unit,
    say: (String) -> Unit,
) {
    val vault = wiring.vault
    val context = LocalContext.current
    // Keyed on session, which the caller passes as the vault change counter, so any vault change
    // makes this read again.
    val meta = remember(session) { vault.item(id) }
    // Kept as a Result so the failure type can be checked below instead of being thrown during
    // composition.
    val openItem = remember(session) { runCatching { vault.open(id) } }

    if (meta == null) {
        // The page switch runs in an effect because state must not be changed during composition;
        // nothing else is drawn meanwhile.
        LaunchedEffect(Unit) { setPage("list") }
        return
    }
    val title = meta.title
    val kind = meta.kind
    val sites = meta.sites
    // A locked vault shows nothing here; other failures show the item without secrets.
    if (openItem.exceptionOrNull() is VaultLocked) return
    val secrets = openItem.getOrElse { Secrets() }

    if (openItem.exceptionOrNull() is VaultKeyLost)
        // Keyed on id, so the message is posted once per item and not again on every
        // recomposition.
        LaunchedEffect(id) { say("Older passwords can't be opened") }

    // Reveal flags per row key, dropped when another item is shown; a key with no entry counts as
    // hidden.
    val revealed = remember(id) { mutableStateMapOf<String, Boolean>() }
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // The clock ticks only while the item has a seed; it drives the code and its seconds left, and
    // the history labels read the same clock.
    LaunchedEffect(secrets.totp) {
        if (secrets.totp != null) while (true) {
            now.value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val moving = remember { mutableStateOf(false) }
    val codes = secrets.recoveryCodes

    // Null or blank values add no row, so empty fields never show; the secret variant differs only
    // in its FieldKind.
    fun MutableList<FieldUi>.fieldsPlain(key: String, icon: String, label: String, value: String?) {
        if (!value.isNullOrBlank()) add(FieldUi(key, icon, label, value, FieldKind.Plain, false))
    }

    fun MutableList<FieldUi>.fieldsSecret(key: String, icon: String, label: String, value: String?) {
        if (!value.isNullOrBlank()) add(FieldUi(key, icon, label, value, FieldKind.Secret, false))
    }

    // Rows are built without reveal state first, then mapped so each row takes its current
    // revealed flag.
    val rows = buildList<FieldUi> {
        when (kind) {
            Kind.Login -> {
                fieldsPlain("username", "person", "Username", meta.username)
                fieldsSecret("password", "password", "Password", secrets.password)
                // One row per passkey, keyed by credential id so several passkeys get distinct
                // keys.
                secrets.passkeys.forEach { pk ->
                    fieldsPlain(
                        "passkey-${pk.credentialId}", "passkey", "Passkey",
                        listOf(pk.rpId, pk.userName).filter(String::isNotBlank)
                            .joinToString("")
                    )
                }
                // Every recovery code sits in one secret row, joined by two spaces, with the count
                // in its label.
                if (codes.isNotEmpty()) fieldsSecret(
                    "codes", "lock_reset",
                    "Recovery codes · ${codes.size}", secrets.recoveryCodes.joinToString("  ")
                )
            }
            Kind.Card -> secrets.card?.let {
                fieldsPlain("holder", "person", "Name on card", it.holder)
                fieldsSecret("number", "credit_card", "Card number", it.number)
                // Month padded to two digits plus the last two characters of the year, so month
                // "3" and year "2027" show "03/27"; a blank month gives null and so no row.
                fieldsPlain(
                    "expiry","event","Expiry",
                    it.expMonth.takeIf(String::isNotBlank)
                        ?.run { "${padStart(2, '0')}/${it.expYear.takeLast(2)}" }
                )
                fieldsSecret("code", "pin", "Security code", it.code)
            }
            Kind.Identity -> secrets.identity?.let {
                fieldsPlain("name", "person", "Name", it.name)
                fieldsPlain("email", "mail", "Email", it.email)
                fieldsPlain("phone", "call", "Phone", it.phone)
                // Postal code and city share one part joined by a space, then all non-blank parts
                // join with commas; "1 High St", postcode "AB1 2CD", city "Town" and country "UK"
                // show "1 High St, AB1 2CD Town, UK".
                fieldsPlain("address", "home","Address",
                        listOf(it.address1,it.address2,it.address3,
                            listOf(it.postalCode,it.city).filter(String::isNotBlank)
                                .joinToString(" "),it.state,it.country)
                            .filter(String::isNotBlank).joinToString(", ")
                    )
                fieldsPlain("company", "business", "Company", it.company)
                fieldsSecret("passport", "badge", "Passport", it.passportNumber)
                fieldsSecret("license", "badge", "Licence", it.licenseNumber)
                fieldsSecret("", "badge", "ID number", it.ssn)
            }
            Kind.Note -> {}
        }
        // Custom fields are keyed by position, "field-0", "field-1" and so on, and hidden ones
        // "hidden-0" and up, so the two lists never share a key.
        meta.fields.forEachIndexed { i, f ->
            fieldsPlain("field-$i", "notes", f.name, f.value)
        }
        secrets.hidden.forEachIndexed { i, f ->
            fieldsSecret("hidden-$i", "notes", f.name, f.value)
        }
        // Notes come last for every kind, Note items included, which have no other fixed rows.
        fieldsSecret("notes", "notes", "Notes", secrets.notes)
    }.map { f ->
        FieldUi(f.id, f.icon, f.label, f.value, f.kind, revealed[f.id] == true)
    }

    // Worked out again on every clock tick from the seed and the current time.
    val totpCode = secrets.totp?.let { code(it, JavaCrypto.INSTANCE, now.value) }
    val own = remember(session) { vault.own() }
    val services = remember(session, id) { serviceSites(meta, vault.items()) }
    // Linked sites are written into the caller's picks state by an effect, then listed after the
    // item's web and service sites.
    LaunchedEffect(session, id) { picks.value = wiring.linkedSites(meta) }
    val login = kind == Kind.Login
    val site = sites.firstOrNull { !it.site.startsWith("androidapp://") }?.site ?: title
    val web = sites.any { !it.site.startsWith("androidapp://") }
    val webSites = sites.filter { !it.site.startsWith("androidapp://") }
        .sortedBy { it.site }
        .map { SiteUi(it.site, it.url.ifBlank { "https://${it.site}" }) }
    val serviceSiteUis = services.map { SiteUi(it, "https://$it", meta.service) }
    val history = secrets.history.mapIndexed { i, old ->
        RowUi("$i", LeadUi.Icon(name = "history"), "Replaced " + Whens.label(old.replaced, now.value), "")
    }
    // Only identities carry a yours flag, true when this item is the vault's own one; every other
    // kind passes null.
    val yours = if (kind == Kind.Identity) id == own else null
    val icon = (VaultForms.lead(meta) as? LeadUi.Icon)?.name
    // A created time of zero or less shows no date; otherwise it is formatted in the device zone
    // as day, short month and four-digit year, in UK style.
    val created = meta.created.takeIf { it > 0L }?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK))
    }
    // Only logins show when the password last changed.
    val passwordChanged = meta.passwordSince?.takeIf { login }?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK))
    }
    val ui = PasswordItemState(
        title = title,
        site = site,
        web = web,
        fields = ArrayList(rows),
        code = totpCode?.let { CodeUi(code = spacedCode(it.code), secondsLeft = it.secondsLeft, period = it.period) },
        sites = ArrayList(webSites + serviceSiteUis + picks.value),
        group = meta.group.takeIf { login },
        tags = meta.tags,
        history = ArrayList(history),
        line = line,
        yours = yours,
        icon = icon,
        created = created,
        passwordChanged = passwordChanged,
        login = login,
    )
    PasswordItemScreen(
        ui,
        { key ->
            rows.firstOrNull { it.id == key }?.let {
                // A row is copied with its label, and the last argument is true only for secret
                // rows.
                VaultClipboard.copy(context, it.label, it.value, it.kind == FieldKind.Secret)
            }
        },
        { key -> revealed[key] = revealed[key] != true },
        {
            // Copies the code as it was at the last tick; nothing happens when the item has no
            // seed.
            totpCode?.let { VaultClipboard.copy(context, "Code", it.code, true) }
        },
        { setPage("edit:${meta.kind.key}:$id") },
        { action ->
            when (action) {
                "move" -> moving.value = true
                // The item becomes the user's own details, which "my email" and the like fill from.
                "mine" -> {
                    vault.setOwn(id)
                    say("Now your details \u00b7 \u201cmy email\u201d fills from it")
                }
                "delete" -> {
                    // Deleting sends the item to trash, says so on the line and returns to the
                    // list.
                    vault.delete(id)
                    say("${meta.title} moved to trash")
                    setPage("list")
                }
            }
        },
        { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
        { text: String -> VaultClipboard.copy(context, "", text, false) },
        list,
        searching,
    )
    // The move dialog clears its own flag when it closes, whether moved or cancelled.
    if (moving.value) MoveDialog(vault, meta) { moving.value = false }
}

/**
 * Entry point for the passwords area. It tracks whether the vault is open by re-reading it when
 * the open window ends, on every resume and on vault changes, asks for unlock on its own when the
 * device has a secure lock and there is something to show, and routes the page string to search,
 * edit, the lock screen, the item screen or the grouped list. It also sets FLAG_SECURE on the
 * window, keeps fold state in settings, shows a one-time dialog when older passwords can't be
 * opened, and handles back.
 */
@Composable
internal fun LivePasswords(
    wiring: Wiring,
    page: String,
    setPage: (String) -> Unit,
    searchScreen: @Composable ((String) -> Unit, () -> Unit) -> Unit,
    onImport: () -> Unit,
    onSetup: () -> Unit,
    onOrganize: () -> Unit,
    top: Boolean,
    onBack: (() -> Unit)?,
    working: StatusUi.Working? = null,
) {
    val settings = wiring.settings
    val organize = wiring.organize
    val vault = wiring.vault
    // The change counter keys every remembered vault read below, so they run again after any edit.
    val changes = vault.changes.collectAsStateWithLifecycle()
    val openUntil = vault.openUntil.collectAsStateWithLifecycle()
    // Counts the moments the open window ran out, so the lock state is read again.
    val expired = remember { mutableIntStateOf(0) }
    // When the open window ends in the future, waits until then and bumps the counter; with
    // openUntil 60 s ahead it sleeps 60 000 ms, then expired goes up by one. A window already past
    // starts no wait.
    LaunchedEffect(openUntil.value) {
        val left = openUntil.value - System.currentTimeMillis()
        if (left > 0) {
            delay(left)
            expired.intValue++
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed = lifecycle.currentStateFlow.collectAsStateWithLifecycle().value
        .isAtLeast(Lifecycle.State.RESUMED)
    // Counts ON_RESUME events so the lock state is read again each time the screen comes back, for
    // example after the vault locked in the background.
    val resumes = remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumes.intValue++
        }
        lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle changes or this leaves composition, so it is
        // never registered twice.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // vault.unlocked() isn't observed, so this reads it again only when one of these three keys
    // changes.
    val locked = remember(openUntil.value, expired.intValue, resumes.intValue) { !vault.unlocked() }
    val scope = rememberCoroutineScope()
    val line = remember { mutableStateOf<LineState?>(null) }
    LaunchedEffect(line.value) {
        if (line.value != null) {
            delay(3_000)
            line.value = null
        }
    }
    // "item:abc" gives "abc"; every other page gives null.
    val itemId = page.takeIf { it.startsWith("item:") }?.removePrefix("item:")
    // Whether the page still has something to show once the vault is open.
    val pageExists = { itemId == null || vault.item(itemId) != null }
    val unlock: () -> Unit = {
        scope.launch {
            runCatching { vault.unlock("Unlock Passwords") }
                .onFailure { line.value = LineState(it.message ?: "Couldn't unlock", "error") }
        }
    }
    // Holds the auto-unlock job so a second prompt is not launched while one is still open.
    val pending = remember { mutableStateOf<Job?>(null) }
    // An empty vault with an empty trash has nothing to protect, so the list shows without
    // unlocking.
    val empty = remember(changes.value) { vault.items().isEmpty() && vault.trash().isEmpty() }
    val keyguard = LocalContext.current.getSystemService(KeyguardManager::class.java)
    // Auto-unlock needs a locked vault, a resumed screen, an item page or a non-empty list, and a
    // secure device lock; with no KeyguardManager the check is false.
    val autoUnlock = locked && resumed && (itemId != null || page == "list" && !empty) &&
        keyguard?.isDeviceSecure == true
    // Keyed on openUntil too, so the prompt can come back after the vault locks again; after a
    // successful unlock, an item page whose item is gone at the top level is left through onBack.
    LaunchedEffect(autoUnlock, openUntil.value) {
        if (!autoUnlock || pending.value?.isActive == true) return@LaunchedEffect
        pending.value = scope.launch {
            if (runCatching { vault.unlock("Unlock Passwords") }.isSuccess && !pageExists() && top) onBack?.invoke()
        }
    }
    // The "lost" flag is read and cleared in one step, so the dialog shows once even though the
    // flag stays set until this runs.
    val lost = remember {
        val prefs = wiring.vaultKeys.prefs
        var was = false
        if (prefs.getBoolean("lost", false)) {
            prefs.edit().putBoolean("lost", false).apply()
            was = true
        }
        mutableStateOf(was)
    }
    if (lost.value) {
        PrDialog(
            "Older passwords can't be opened",
            { lost.value = false },
            "Import",
            {
                lost.value = false
                onImport()
            },
            "Later",
        ) {
            Text("Sign-in found, but the copy was created before reinstall. AlviTec didn't overwrite or delete it.")
        }
    }
    val sheet = LocalShellSheet.current
    // Back is left to the shell sheet while it shows; on the top-level list it calls onBack, and
    // from any other page it returns to the list.
    BackHandler(enabled = !(sheet != null && sheet.showing)) {
        if (page == "list" && top) onBack?.invoke() else setPage("list")
    }
    val scroll = rememberLazyListState()
    // The tag filter survives configuration changes and process recreation.
    val tag = rememberSaveable { mutableStateOf<String?>(null) }
    // Scroll, menu and picked sites are remembered per item, so each item opens with fresh state.
    val itemList = remember(itemId) { LazyListState() }
    val itemMenu = remember(itemId) { mutableStateOf(false) }
    val picked = remember(itemId) { mutableStateOf<List<SiteUi>>(emptyList()) }
    val activity = LocalActivity.current
    // Keeps passwords out of screenshots and the recents preview.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    // Folded keys are stored comma-joined; empty parts are dropped, so a stored empty string gives
    // no folds.
    val folds = remember {
        mutableStateOf(
            settings.get("password_folds")?.split(',')?.filter { it.isNotEmpty() }?.toSet()
                ?: emptySet()
        )
    }
    // Each toggle writes the whole set back at once, so the stored value always matches what is
    // shown.
    val toggleFold: (String) -> Unit = { key ->
        folds.value = if (key in folds.value) folds.value - key else folds.value + key
        wiring.settings.put("password_folds", folds.value.joinToString(","))
    }
    when {
        // Picking a result opens its item; closing search returns to the list.
        page == "search" -> searchScreen({ id -> setPage("item:$id") }, { setPage("list") })
        page.startsWith("edit:") -> {
            // "edit:login:" splits into "edit", "login" and "", so the empty id becomes null and a
            // new login opens; "edit:card:42" edits item "42".
            val parts = page.split(":")
            val kind = Kind.of(parts[1])
            EditScreen(wiring, kind, parts[2].ifEmpty { null }, setPage)
        }
        // The lock screen covers item pages and a non-empty list; an empty vault falls through to
        // the list below.
        locked && (itemId != null || !empty) ->
            PasswordsScreen(
                PasswordsState(locked = true, line = line.value, importing = working),
                onUnlock = unlock,
                onPage = { setPage("search") },
            )
        // The change counter is passed as session so the item is read again after each vault
        // change; messages from it show as neutral lines.
        itemId != null -> ItemScreen(
            wiring, itemId, changes.value, line.value,
            itemList,
            itemMenu, picked,
            setPage,
        ) { message -> line.value = LineState(message, null) }
        else -> {
            val all = remember(changes.value) { vault.items() }
            val own = remember(changes.value) { vault.own() }
            val loginCount = all.count { it.kind == Kind.Login }
            val tags = all.filter { it.kind == Kind.Login }.flatMap { it.tags }.distinct()
                .sortedBy { it.lowercase() }
            // A filter tag that no longer exists is dropped.
            if (tag.value != null && tag.value !in tags) {
                // Cleared in an effect, since state must not be written during composition.
                LaunchedEffect(tag.value) { tag.value = null }
            }
            val folding = Folds(folds.value)
            val filter = tag.value
            // Sections follow VaultList.KINDS, leave out trashed items and skip kinds with none;
            // count is taken before the tag filter. Each section sorts the own item first, as
            // false sorts before true, then by title ignoring case.
            val grouped = VaultList.KINDS.mapNotNull { kind ->
                val items = all.filter { it.kind == kind && it.deletedAt == null }
                if (items.isEmpty()) return@mapNotNull null
                val sorted = items
                    .filter { kind != Kind.Login || filter == null || filter in it.tags }
                    .sortedWith(compareBy<ItemMeta>({ it.id != own }, { it.title.lowercase() }))
                // Logins are grouped by group name with blank names merged into null; ungrouped
                // items come first, then groups by name ignoring case, so "Work", "", null and
                // "bank" order as null, "bank", "Work".
                val groups: List<Pair<String?, List<ItemMeta>>> =
                    if (kind != Kind.Login) listOf(null to sorted)
                    else sorted.groupBy { it.group?.takeIf { g -> g.isNotBlank() } }.entries
                        .sortedWith(
                            compareBy<Map.Entry<String?, List<ItemMeta>>>(
                                { it.key != null }, { it.key?.lowercase() })
                        )
                        .map { it.key to it.value }
                VaultList.Section(kind = kind, count = items.size, groups = groups)
            }
            val sections = grouped.map { section ->
                VaultSection(
                    section.kind.key,
                    KIND_TITLES.getValue(section.kind),
                    section.count,
                    folding.folded(section.kind.key),
                    ArrayList(section.groups.map { (name, metas) ->
                        VaultGroup(
                            name,
                            ArrayList(metas.map { meta ->
                                val yours = VaultForms.yours(meta)
                                // The yours text is passed only for the vault's own item; every
                                // other row gets null.
                                VaultForms.row(meta, if (meta.id == own) yours else null)
                            }),
                            name != null && tag.value == null && folding.folded("$name")
                        )
                    })
                )
            }
            // The panel shows only while the setting is on, and liveCodes gives null when no login
            // has a seed.
            val codes = if (settings.codesPanel.collectAsStateWithLifecycle().value)
                liveCodes(wiring, all, folding, locked) else null
            val today = System.currentTimeMillis()
            val aging = remember(changes.value) { vault.trash() }.map {
                // Whole days since deletion are taken from 30 and floored at zero, so an item
                // deleted 2.5 days ago shows 28 days left, and one with no deletion time shows 30.
                val left = (30 - (today - (it.deletedAt ?: today)) / 86_400_000)
                    .coerceAtLeast(0)
                VaultForms.row(it, listOf(it.username, "$left days left").filter(String::isNotBlank)
                    .joinToString(""))
            }
            val processes = wiring.processes.changes.collectAsStateWithLifecycle()
            val running = organize.running.collectAsStateWithLifecycle()
            val applying = organize.applying.collectAsStateWithLifecycle()
            // organize.row() isn't observed itself, so it is read again whenever process, run,
            // apply or vault state changes.
            val row = remember(processes.value, running.value, applying.value, changes.value) {
                organize.row()
            }
            val clock = remember { mutableStateOf(System.currentTimeMillis()) }
            // The clock ticks only while the organize row has a start time, to keep its elapsed
            // time current.
            LaunchedEffect(row?.since) {
                if (row?.since != null) while (true) {
                    clock.value = System.currentTimeMillis()
                    delay(1_000)
                }
            }
            val afterImport = wiring.afterImport.state.collectAsStateWithLifecycle()
            val context = LocalContext.current
            val openOrganize: () -> Unit = { onOrganize() }
            val organizeUi = row?.let {
                // A running row shows its state followed by the elapsed time; otherwise the state
                // alone.
                val status = it.since?.let { since -> "${it.state}${Kit.elapsed(clock.value - since)}" }
                    ?: it.state
                RowUi(it.process, LeadUi.Mark(working = running.value.containsKey(it.process)), it.title, status)
            }
            // The button says Review once the organize row is ready, and Open otherwise.
            val organizeAction = if (row != null && row.ready) "Review" else "Open"
            val fileRow = afterImport.value.file?.let {
                AfterImportRow(
                    "file", "delete", "Delete the export file", it.text,
                    if (it.deletable) "Delete file" else "Show file", true
                )
            }
            // The tidy suggestion row shows only when no organize row is showing.
            val afterRows = listOfNotNull(
                fileRow,
                if (afterImport.value.tidy && row == null) AfterImportRow() else null
            )
            PasswordsScreen(
                PasswordsState(
                    sections, codes?.first, aging, folding.folded("trash"), tags, tag.value, false,
                    line.value, organizeUi, organizeAction, afterRows, working
                ),
                scroll,
                { id -> setPage("item:$id") },
                { picked -> tag.value = picked },
                unlock,
                { setPage("edit:login:") },
                { action ->
                    when (action) {
                        "import" -> onImport()
                        "organize" -> openOrganize()
                        else -> onSetup()
                    }
                },
                toggleFold,
                { id -> codes?.second?.invoke(id) },
                { target -> setPage(target) },
                { id ->
                    vault.restore(id)
                    // Restoring posts a line of kind "restore"; the list refreshes through the
                    // change counter.
                    line.value = LineState("Restored", "restore")
                },
                { kind -> setPage("edit:$kind:") },
                openOrganize,
                onImport,
                // The file row deletes or opens the export file and says how that went in the line.
                VaultLambda9(openOrganize, wiring, context, afterImport, line).let { act ->
                    { key: String -> afterRows.firstOrNull { it.id == key }?.let(act) }
                },
                { key -> wiring.afterImport.dismiss(key) },
            )
        }
    }
}

/**
 * Moves one login into a group: offers every group name other logins use plus a "New group" choice
 * with a text field, and on Move passes the chosen name, or the trimmed new name with blank giving
 * null, to vault.setGroup before closing.
 */
@Composable
fun MoveDialog(vault: Vault, meta: ItemMeta, done: () -> Unit) {
    // Group names already used by logins, offered as one-tap choices.
    val existing = remember {
        // Read once when the dialog opens; blank group names are skipped and duplicates merged.
        vault.items().asSequence().filter { it.kind == Kind.Login }
            .mapNotNull { it.group?.takeIf(String::isNotBlank) }.distinct()
            .sortedBy { it.lowercase() }.toList()
    }
    // Starts on the item's current group, with a blank group treated as none selected.
    val chosen = remember { mutableStateOf(meta.group?.takeIf { it.isNotBlank() }) }
    val creating = remember { mutableStateOf(false) }
    val named = remember { mutableStateOf("") }
    // While creating, the typed name wins over any earlier choice.
    val group = if (creating.value) named.value.trim().ifBlank { null } else chosen.value
    PrDialog(
        "Move to group",
        done,
        "Move",
        { vault.setGroup(meta.id, group); done() },
        "Cancel",
    ) {
        Column {
            // Choosing an existing group leaves creating mode, so the typed name is ignored.
            existing.forEach { name ->
                MoveDialogChoice(name, !creating.value && chosen.value == name) {
                    creating.value = false
                    chosen.value = name
                }
            }
            MoveDialogChoice("New group", creating.value) { creating.value = true }
            if (creating.value) OutlinedTextField(named.value, { named.value = it }, singleLine = true)
        }
    }
}

/**
 * One radio row: the whole row is the click target with the RadioButton role, the button itself
 * takes no clicks, and the label is cut to one line.
 */
@Composable
private fun MoveDialogChoice(
    label: String,
    on: Boolean,
    pick: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .selectable(selected = on, role = Role.RadioButton, onClick = pick)
    ) {
        RadioButton(selected = on, onClick = null)
        Text(
            label,
            Modifier.padding(start = 12.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/** The codes panel for logins with a TOTP seed, and the action that copies one code; null when none has one. */
@Composable
internal fun liveCodes(
    wiring: Wiring,
    items: List<ItemMeta>,
    folds: Folds,
    locked: Boolean
): Pair<CodesUi, (String) -> Unit>? {
    val vault = wiring.vault
    val context = LocalContext.current
    // This may include trashed logins; order keeps only live ones, so trashed items drop out when
    // ordered is built.
    val logins = items.filter { it.kind == Kind.Login && Holds.Totp in it.has }
    if (logins.isEmpty()) return null
    // Up to five recently used codes first, then the rest; the order holds until the set of ids changes.
    val order = remember(logins.map { it.id }.sorted()) {
        val live = items.filter { it.kind == Kind.Login && it.deletedAt == null && Holds.Totp in it.has }
        val recent = live.filter { it.used > 0L }.sortedBy { -it.used }.take(5)
        (recent + (live - recent.toSet()).sortedBy { it.title.lowercase() }).map { it.id }
    }
    val byId = logins.associateBy { it.id }
    val ordered = order.mapNotNull { byId[it] }
    val folded = folds.folded("codes")
    val short = folds.folded("codes:all")
    // Folding the panel hides every row; the "codes:all" fold trims to the first five once there
    // are more than five.
    val shown = when {
        folded -> emptyList()
        short && ordered.size > 5 -> ordered.take(5)
        else -> ordered
    }
    // Seeds by item id, with the tag they were read for.
    val seeds = remember { mutableStateMapOf<String, Pair<String?, String>>() }
    // Seeds are dropped when the vault locks so none stay in memory.
    LaunchedEffect(locked) { if (locked) seeds.clear() }
    // An item is opened again only when its tag differs from the cached one; a failed open leaves
    // it uncached and its row without a code.
    LaunchedEffect(shown.map { it.id to it.totpTag }, locked) {
        if (locked) return@LaunchedEffect
        shown.forEach { meta ->
            if (seeds[meta.id]?.first != meta.totpTag) {
                runCatching { vault.open(meta.id).totp }.getOrNull()?.let {
                    seeds[meta.id] = meta.totpTag to it
                }
            }
        }
    }
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // The clock ticks while any row shows, so codes and countdowns stay current.
    LaunchedEffect(shown.isNotEmpty()) {
        if (shown.isNotEmpty()) while (true) {
            now.value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Labels that two or more logins share.
    val repeated = ordered.groupBy { VaultList.label(it) }.filterValues { it.size > 1 }.keys
    val rows = shown.map { meta ->
        val totpCode = seeds[meta.id]?.second?.let { code(it, JavaCrypto.INSTANCE, now.value) }
        val title = meta.title.ifBlank { meta.username }
        // The username only tells apart codes that share a title.
        val sub = meta.username.takeIf { it.isNotBlank() && title.lowercase(Locale.ROOT) in repeated }
        CodeRowUi(
            id = meta.id,
            lead = VaultForms.lead(meta),
            title = title,
            meta = sub,
            code = totpCode?.code,
            secondsLeft = totpCode?.secondsLeft ?: 30,
            period = totpCode?.period ?: 30,
        )
    }
    // When trimmed, more counts the hidden rows, 3 for 8 codes; open marks a list of more than
    // five showing in full.
    val ui = CodesUi(
        rows = rows,
        count = ordered.size,
        more = if (short) (ordered.size - 5).coerceAtLeast(0) else 0,
        open = !short && ordered.size > 5,
        folded = folded,
    )
    // The code is worked out again at click time from the cached seed, so the copy matches the
    // current period; an item with no cached seed copies nothing.
    val copyCode: (String) -> Unit = { id ->
        seeds[id]?.second?.let { secret ->
            code(secret, JavaCrypto.INSTANCE, System.currentTimeMillis())?.let { VaultClipboard.copy(context, "Code", it.code, true) }
        }
    }
    return ui to copyCode
}
