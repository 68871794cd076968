/*
 * Supports an autofill and credential provider: a Compose screen for searching the vault by hand,
 * an allowlist of privileged browsers used to resolve the calling origin, vault lookups by site,
 * and the parsing of an AssistStructure into an AutofillForm. The first `of` walks the view tree
 * into `Field`s, classifies them with `Slots`, and returns a form that `Search` and the lookups
 * then take as input. The top-level `apps` and `merged` are process-wide caches filled lazily on
 * first use, and `allowlist` reads `apps` before it builds `merged`. The second `of` passes the
 * merged allowlist to `CallingAppInfo.getOrigin` and hashes the caller's first signer.
 */
@file:JvmName("Offers")
@file:OptIn(ExperimentalEncodingApi::class)

package com.alvitec.app.vault.provider

import android.app.assist.AssistStructure
import android.content.Context
import android.content.pm.PackageManager
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.credentials.provider.CallingAppInfo
import com.alvitec.app.wiring
import com.alvitec.core.browser.Field
import com.alvitec.core.vault.Holds
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Passkeys
import com.alvitec.core.vault.Slot
import com.alvitec.core.vault.Slots
import com.alvitec.core.vault.Vault
import com.alvitec.core.vault.ChoicesKt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.MessageDigest
import java.util.Locale
import kotlin.io.encoding.ExperimentalEncodingApi

// ── credential picker ────────────────────────────────────────────────────────

/** Manual search over the vault, scoped to what [purpose] can fill in [form]. */
@Composable
fun Search(
    form: AutofillForm,
    purpose: Purpose,
    label: String,
    related: Set<String>,
    onPick: (ItemMeta) -> Unit,
    onBack: () -> Unit,
) {
    val fields = form.fields
    val vault = LocalContext.current.wiring.vault
    // rememberSaveable keeps the typed query across configuration changes, which a plain remember
    // would lose.
    val query = rememberSaveable { mutableStateOf("") }
    // Logins already matched to the site sort first.
    val suggested = remember { logins(vault, form.site, related).map { it.id }.toSet() }
    // First word of the label long enough to be meaningful, used as a ranking hint.
    val word = remember {
        // Splits on runs of anything but letters and digits, so "E-mail address" gives "e",
        // "mail", "address" and the hint is "mail". An empty label or one with only short words
        // gives null, which disables the title criterion.
        label.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).firstOrNull { it.length >= 3 }
    }
    // Recomputed only when the query changes. Because compareBy orders false before true,
    // suggested items come first, then those whose title contains the hint. The sort is stable, so
    // ties keep the order from vault.search, and the list is capped at 50 entries.
    val results = remember(query.value) {
        ChoicesKt.search(vault, query.value)
            .filter { meta ->
                when (purpose) {
                    // An item stays only if the form has at least one field of the same purpose
                    // that the item can fill. Any purpose other than Login, Card or Identity lists
                    // logins that carry a TOTP.
                    Purpose.Login -> meta.kind == Kind.Login && fields.any {
                        form.purpose(it) == Purpose.Login && holds(meta, it.slot)
                    }
                    Purpose.Card -> meta.kind == Kind.Card && fields.any {
                        form.purpose(it) == Purpose.Card && meta.fills(it.slot)
                    }
                    Purpose.Identity -> meta.kind == Kind.Identity && fields.any {
                        form.purpose(it) == Purpose.Identity && meta.fills(it.slot)
                    }
                    else -> meta.kind == Kind.Login && Holds.Totp in meta.has
                }
            }
            .sortedWith(
                compareBy(
                    { it.id !in suggested },
                    { word == null || !it.title.contains(word, ignoreCase = true) },
                )
            )
            .take(50)
    }
    // Remembered so the same requester stays attached to the text field across recompositions.
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so it runs once when the screen enters composition. The keyboard controller
    // can be null, in which case only focus is requested.
    LaunchedEffect(Unit) {
        requester.requestFocus()
        keyboard?.show()
    }
    // Intercepts the system back gesture so it calls onBack.
    BackHandler(onBack = onBack)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
                placeholder = { Text(label) },
                singleLine = true,
            )
            LazyColumn {
                // LazyColumn keys must be unique, so two results with the same id would make it
                // throw.
                items(results, key = { it.id }) { meta ->
                    ListItem(
                        headlineContent = { Text(meta.title) },
                        supportingContent = { Text(meta.username) },
                        modifier = Modifier.clickable { onPick(meta) },
                    )
                }
            }
        }
    }
}

// ── privileged-app allowlist ─────────────────────────────────────────────────

@JvmField
@Volatile
var apps: PrivilegedBrowsers? = null

/**
 * Holds the merged allowlist string. The cache is filled without a lock, so concurrent first calls
 * may each build it, and the last write wins.
 */
@JvmField
@Volatile
var merged: String? = null

/**
 * The bundled `privileged-browsers.json` with an entry for this app appended,
 * in the `{type:"android", info:{package_name, signatures}}` shape. Cached.
 */
fun allowlist(context: Context): String = merged ?: run {
    // Loads the bundled browser list first, through its own cache.
    val browsers = apps(context)
    val packageName = context.packageName
    // Every fingerprint of this app's signers, current and rotated, goes into its single entry.
    val fingerprints = certificates(context, context.packageName)
    val own = buildJsonObject {
        put("type", "android")
        putJsonObject("info") {
            put("package_name", packageName)
            putJsonArray("signatures") {
                for (fingerprint in fingerprints) {
                    addJsonObject {
                        put("build", "release")
                        // Uppercased, so "ab:01" is written as "AB:01".
                        put("cert_fingerprint_sha256", fingerprint.uppercase(Locale.ROOT))
                    }
                }
            }
        }
    }
    // The app's own entry goes after the bundled entries, and the serialized result is stored in
    // merged.
    buildJsonObject { put("apps", JsonArray(browsers.apps + own)) }.toString().also { merged = it }
}

/**
 * Throws if the asset has no "apps" key or if that key is not an array. A failure leaves the cache
 * empty, so the next call tries again.
 */
fun apps(context: Context): PrivilegedBrowsers = apps ?: run {
    // use closes the reader even when reading throws.
    val text = context.assets.open("privileged-browsers.json").bufferedReader().use { it.readText() }
    PrivilegedBrowsers(Json.parseToJsonElement(text).jsonObject.getValue("apps").jsonArray).also { apps = it }
}

/** Colon-separated SHA-256 fingerprints of every signer of [packageName]. */
fun certificates(context: Context, packageName: String): List<String> {
    // getPackageInfo throws for a package that is not installed. trusted turns that into false.
    val signingInfo = context.packageManager
        .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
    // Null arrays are dropped, and distinct removes a signer that appears in both the current set
    // and the history. Each signature is hashed to lowercase hex pairs, so the bytes 0xAB, 0x01
    // give "ab:01".
    return arrayOf(signingInfo?.apkContentsSigners, signingInfo?.signingCertificateHistory)
        .filterNotNull()
        .flatMap { it.toList() }
        .distinct()
        .map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString(":") { "%02x".format(it) }
        }
}

/**
 * Returns false when any step throws, such as a missing package or an unreadable asset.
 */
fun trusted(context: Context, packageName: String): Boolean =
    runCatching { apps(context).trusts(packageName, certificates(context, packageName)) }.getOrDefault(false)

// ── vault lookups ────────────────────────────────────────────────────────────

/** Whether a login can fill a field of [slot]. */
fun holds(meta: ItemMeta, slot: Slot): Boolean = when (slot) {
    // An email field also accepts a login with no username when one of its custom field values
    // contains '@'.
    Slot.Email -> meta.username.isNotBlank() || meta.fields.any { '@' in it.value }
    // Only logins flagged as holding a password qualify. Every other slot needs a non-blank
    // username.
    Slot.Password -> Holds.Password in meta.has
    else -> meta.username.isNotBlank()
}

/** Logins for [own] and its related sites, those verified for [own] first. */
fun logins(vault: Vault, own: String, related: Set<String>): List<ItemMeta> {
    // compareByDescending on a boolean puts true first, so logins verified for own come before the
    // rest, each group ordered by lowercased title.
    val rank = compareByDescending<ItemMeta> { own in it.verifiedSites }
    // The site is queried together with the related sites, and the kind is filtered afterwards.
    return vault.forSites(listOf(own) + related)
        .filter { it.kind == Kind.Login }
        .sortedWith(rank.thenBy { it.title.lowercase() })
}

/**
 * The item must list the site exactly, not only be returned by forSites. The username is compared
 * trimmed and without case, so " Ann " matches "ann". Returns the first match or null.
 */
fun owner(vault: Vault, site: String, username: String): ItemMeta? =
    vault.forSites(listOf(site)).firstOrNull { meta ->
        meta.kind == Kind.Login &&
            meta.sites.any { it.site == site } &&
            meta.username.equals(username.trim(), ignoreCase = true)
    }

/**
 * An rpId that does not parse as an https URL gives a null host, and the query then uses the raw
 * rpId.
 */
fun passkeys(vault: Vault, rpId: String): List<ItemMeta> {
    val url = ("https://" + rpId).toHttpUrlOrNull()
    // Registrable domain of the relying party; IP addresses and the in-app host stay as they are.
    val site = url?.takeIf { it.host != "pdf.viewer.example" }?.let { it.topPrivateDomain() ?: it.host }
    // "login.example.co.uk" becomes "example.co.uk". An IP address, or a host for which the suffix
    // database returns null, is kept unchanged.
    return vault.forSites(listOf(site ?: rpId))
        .filter { it.kind == Kind.Login && Holds.Passkey in it.has }
}

/**
 * An empty username set applies no filter. Otherwise the username must match one entry exactly,
 * with case counted.
 */
fun passwords(vault: Vault, site: String, usernames: Set<String>): List<ItemMeta> =
    vault.forSites(listOf(site)).filter { meta ->
        meta.kind == Kind.Login && Holds.Password in meta.has &&
            (usernames.isEmpty() || meta.username in usernames)
    }

// ── autofill structure ───────────────────────────────────────────────────────

/**
 * Collects the fillable fields of [structure]. With [web], only fields of the
 * web domain of the focused (or first recognised) field are kept.
 */
fun of(structure: AssistStructure, web: Boolean): AutofillForm? {
    // Pairs each candidate field with its view node and the web domain it inherits.
    class Found(val node: AssistStructure.ViewNode, val field: Field, val domain: String?)

    val found = ArrayList<Found>()
    // Collects the autofill id of every visited node, including nodes that are not fillable.
    val held = HashSet<AutofillId>()

    // Depth-first walk in tree order. The domain comes from the nearest node, this one or an
    // ancestor, that has a non-blank webDomain.
    fun walk(node: AssistStructure.ViewNode, parent: String?) {
        node.autofillId?.let { held.add(it) }
        val domain = node.webDomain?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT) ?: parent
        val autofillType = node.autofillType
        /**
         * Only visible, enabled nodes that have an id and are text or list types become
         * candidates.
         */
        if (node.autofillId != null &&
            (autofillType == View.AUTOFILL_TYPE_TEXT || autofillType == View.AUTOFILL_TYPE_LIST) &&
            node.visibility == View.VISIBLE && node.isEnabled
        ) {
            // Taken before the field is built. A skipped node adds nothing, so ids stay dense and
            // match positions in found.
            val index = found.size
            // Attribute names are lowercased and null values become "". When a name repeats,
            // associate keeps the last value.
            val attributes = (node.htmlInfo?.attributes ?: emptyList())
                .associate { it.first.lowercase(Locale.ROOT) to (it.second ?: "") }
            val declared = attributes["type"]?.lowercase(Locale.ROOT)
            // A node whose declared HTML type is in NOT_TEXT yields no field.
            val field = if (declared !in AutofillForm.NOT_TEXT) {
                val select = node.autofillType == View.AUTOFILL_TYPE_LIST
                val inputType = node.inputType
                // The variation bits tell apart, for example, a password from an email within the
                // text class.
                val variation = inputType and InputType.TYPE_MASK_VARIATION
                // Without an HTML type, derive one from the Android input type.
                val type = declared ?: when (inputType and InputType.TYPE_MASK_CLASS) {
                    InputType.TYPE_CLASS_TEXT -> when (variation) {
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> "email"
                        InputType.TYPE_TEXT_VARIATION_PASSWORD,
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> "password"
                        InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> "email"
                        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> "password"
                        else -> "text"
                    }
                    InputType.TYPE_CLASS_NUMBER ->
                        if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) "password" else "number"
                    // The phone class maps to "tel". Any class not handled here gets an empty
                    // type.
                    InputType.TYPE_CLASS_PHONE -> "tel"
                    else -> ""
                }
                // Tokens come from autocomplete (split on single spaces), from autofill hints
                // mapped through HINTS, and from name or address input variations. Blanks from
                // repeated spaces are dropped, and so are duplicates.
                val tokens = buildList {
                    attributes["autocomplete"]?.let { addAll(it.lowercase(Locale.ROOT).split(' ')) }
                    for (hint in node.autofillHints ?: emptyArray()) {
                        add(AutofillForm.HINTS[hint.lowercase(Locale.ROOT)] ?: hint.lowercase(Locale.ROOT))
                    }
                    if (inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
                        when (variation) {
                            InputType.TYPE_TEXT_VARIATION_PERSON_NAME -> add("name")
                            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS -> add("street-address")
                        }
                    }
                }.filter { it.isNotBlank() }.distinct()
                // The label is the first non-blank of label, aria-label, hint and content
                // description. It is empty when none is set.
                val label = listOfNotNull(
                    attributes["label"],
                    attributes["aria-label"],
                    node.hint?.toString(),
                    node.contentDescription?.toString(),
                ).firstOrNull { it.isNotBlank() } ?: ""
                // name and htmlId fall back to the resource id entry. maxLength is kept only when
                // it is positive.
                Field(
                    id = index,
                    tag = if (select) "select" else "input",
                    type = type,
                    autocomplete = tokens.joinToString(" "),
                    name = attributes["name"] ?: node.idEntry ?: "",
                    htmlId = attributes["id"] ?: node.idEntry ?: "",
                    label = label,
                    placeholder = attributes["placeholder"] ?: "",
                    form = 0,
                    filled = false,
                    editable = true,
                    maxLength = attributes["maxlength"]?.toIntOrNull()?.takeIf { it > 0 },
                )
            } else {
                null
            }
            if (field != null) found.add(Found(node, field, domain))
        }
        /**
         * Children inherit this node's resolved domain.
         */
        for (i in 0 until node.childCount) walk(node.getChildAt(i), domain)
    }

    // Each window root starts with no inherited domain.
    for (i in 0 until structure.windowNodeCount) {
        walk(structure.getWindowNodeAt(i).rootViewNode, null)
    }
    if (found.isEmpty()) return null

    // Prefers the focused node, then the first field with a known slot. With neither, there is no
    // form.
    val focus = found.firstOrNull { it.node.isFocused }
        ?: found.firstOrNull { Slots.of(it.field, false) != Slot.Unknown }
        ?: return null
    // In web mode the anchor field must have a domain, and only fields sharing it are kept.
    // Otherwise the domain is null and all fields are kept.
    val domain = if (web) focus.domain ?: return null else null
    val scoped = if (web) found.filter { it.domain == domain } else found

    // LinkedHashMap keeps the fields in tree order, which the password search below relies on.
    val slots = LinkedHashMap(scoped.associate { it.field.id to Slots.of(it.field, false) })
    // A card form: re-read the ambiguous fields with card semantics.
    if (slots.values.contains(Slot.CardNumber)) {
        for (entry in scoped) {
            if (slots[entry.field.id] in AutofillForm.LOOSE) {
                slots[entry.field.id] = Slots.of(entry.field, true)
            }
        }
    }
    // A password without a username: promote the phone or plain text field before it.
    val password = scoped.indexOfFirst { slots[it.field.id] == Slot.Password }
    // Index 0 is excluded because a username needs a field before the password.
    if (password > 0 &&
        scoped.none { slots[it.field.id] == Slot.Username || slots[it.field.id] == Slot.Email }
    ) {
        val before = scoped.take(password)
        // The immediately preceding field is promoted if it is a phone. Otherwise the last unknown
        // plain-text field before the password is. With [text, phone, password], the phone becomes
        // Username.
        val user = before.last().takeIf { slots[it.field.id] == Slot.Phone }
            ?: before.lastOrNull {
                slots[it.field.id] == Slot.Unknown && it.node.autofillType == View.AUTOFILL_TYPE_TEXT
            }
        if (user != null) slots[user.field.id] = Slot.Username
    }

    // Unknown slots are dropped. The id is non-null because walk records only nodes that have one.
    // Option lists are kept only for list-type nodes.
    val fields = scoped.mapNotNull { entry ->
        val slot = slots.getValue(entry.field.id).takeIf { it != Slot.Unknown } ?: return@mapNotNull null
        val node = entry.node
        AutofillField(
            node.autofillId!!,
            slot,
            node.autofillOptions?.map { it.toString() }?.takeIf { node.autofillType == View.AUTOFILL_TYPE_LIST },
        )
    }
    // The package name comes from the activity component, and held covers every id seen, not just
    // the fields that are filled.
    if (fields.isEmpty()) return null
    return AutofillForm(structure.activityComponent.packageName, domain, fields, held)
}

// ── calling app ──────────────────────────────────────────────────────────────

fun of(context: Context, info: CallingAppInfo): Caller {
    val origin = runCatching { info.getOrigin(allowlist(context)) }.getOrNull()?.trimEnd('/')
    // Only the first current signer is used, and it is hashed with SHA-256 and encoded with
    // Passkeys.base64 rather than as colon-separated hex.
    val signer = info.signingInfo.apkContentsSigners.firstOrNull()
    val keyHash = signer?.let {
        Passkeys.base64.encode(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
    }
    return Caller(info.packageName, origin, keyHash)
}
