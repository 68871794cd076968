/*
 * Fills a browser tab's form fields from the vault: one-time codes, identity details, single items
 * and generated passwords. Each public fill method wraps its filling counterpart and reports the
 * result through tab.qaFill. Every filling method first lets BwCrypto.checked veto the tab, reads
 * the frames' fields through browser.working, picks one target frame and form, and writes through
 * put. Where the slots alone don't settle the mapping, ask sends the model field descriptions and
 * handle labels and gets back field-to-handle mappings. Values that were written are added to
 * filled, and on non-private tabs the items used are marked through vault.verify and vault.used.
 */
package com.alvitec.core.vault

import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.core.backend.WireJson
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Field
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.FieldValue
import com.alvitec.core.browser.FrameFields
import com.alvitec.core.browser.Outcome
import com.alvitec.core.browser.Tab
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.Filled
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.system.Qa
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Writes vault values into the fields of a tab's page: one-time codes,
 * identity details, items and generated passwords. Where the fields can't be
 * matched by their slots alone, the model is asked which handle belongs in
 * which field; it sees field descriptions and handle labels, not the values.
 */
class Filler(
    private val browser: Browser,
    private val vault: Vault,
    private val relay: ModelRelay,
    private val filled: Filled,
    private val mode: StateFlow<Mode>,
) {
    /** Asks the model what goes into which field. `null` when the turn didn't
     *  finish or its output couldn't be read. */
    suspend fun ask(
        frame: FrameFields,
        host: String,
        question: String,
        fields: List<Field>,
        slots: Map<Int, Slot>,
        handles: List<FillHandle>,
        ask: String?,
    ): FillOutput? {
        // Fields are numbered f1, f2 and so on, and buttons b1, b2 and so on, in list order.
        // Callers rebuild the same numbering over the same list to read the answer back, so a
        // field's ref holds only while both sides use the same order and the same cap of 40.
        // getValue throws for a field id missing from slots, so slots must cover every field
        // passed in.
        val input = FillData(
            url = frame.url.take(2_000),
            site = host,
            purpose = question,
            fields = fields.take(40).mapIndexed { i, f ->
                FillField(
                    ref = "f${i + 1}",
                    label = f.label.take(100),
                    type = f.type,
                    autocomplete = f.autocomplete.take(100),
                    name = f.name.take(100),
                    placeholder = f.placeholder.take(100),
                    // The deterministic guess; Unknown is sent as none.
                    guess = slots.getValue(f.id).takeIf { it != Slot.Unknown }?.name,
                )
            },
            buttons = frame.buttons.take(20).mapIndexed { i, b ->
                FillButton(ref = "b${i + 1}", name = b.name.take(100))
            },
            handles = handles,
            ask = ask?.take(2_000),
        )
        // Only field metadata, handles and the user's ask go into the request; no vault value is
        // put into the input.
        val request = RelayRequest(
            agent = "fill",
            feature = Feature.FILL,
            input = WireJson.encodeToJsonElement(FillData.serializer(), input),
        )
        // Any turn result other than Done, or a Done with no output, ends the ask with null.
        val output = (relay.turn(request) as? Turn.Done)?.output ?: return null
        // A decode failure is caught and also gives null, so callers treat an unreadable answer
        // the same as no answer.
        return runCatching { WireJson.decodeFromJsonElement(FillOutput.serializer(), output) }
            .getOrNull()
    }

    /** Fills a one-time code and reports the result. */
    suspend fun fillCode(tab: Tab, code: String, filledAt: FieldFocus?): FillResult =
        fillingCode(tab, code, filledAt).also { tab.qaFill("code", null, it) }

    /** Fills details from the user's identities and reports the result. */
    suspend fun fillIdentity(
        tab: Tab,
        prompt: String,
        source: SecretSource,
        site: String?,
        action: Set<Slot>?,
        filledAt: FieldFocus?,
    ): FillResult =
        fillingIdentity(tab, prompt, source, site, action, filledAt)
            .also { tab.qaFill("identity", null, it) }

    /** Fills one vault item and reports the result. */
    suspend fun fillItem(
        tab: Tab,
        itemId: String,
        source: SecretSource,
        site: String?,
        filledAt: FieldFocus?,
        own: Boolean,
    ): FillResult =
        fillingItem(tab, itemId, source, site, filledAt, own)
            .also { tab.qaFill("item", itemId, it) }

    /** Fills a generated password and reports the result. */
    suspend fun fillStrong(tab: Tab, password: String, filledAt: FieldFocus?): FillResult =
        fillingStrong(tab, password, filledAt).also { tab.qaFill("strong password", null, it) }

    /**
     * A refusal from BwCrypto.checked stops the fill before any field is read.
     */
    suspend fun fillingCode(tab: Tab, code: String, filledAt: FieldFocus?): FillResult {
        BwCrypto.checked(tab)?.let { return FillResult.Refused(it) }
        val frames: List<FrameFields> = browser.working(tab) { it.fields() }
        // The focused field's frame wins even when it has no code field. The first frame holding a
        // Code slot is used only when nothing is focused or the focused frame is gone.
        val target = filledAt?.let { f -> frames.firstOrNull { it.frame == f.frame } }
            ?: frames.firstOrNull { frame ->
                frame.fields.any { Slots.of(it, false) == Slot.Code }
            }
            ?: return FillResult.Refused("No code field on this page.")
        val fields = target.fields
        val slots = Slots.of(fields)
        // Every editable Code field counts, so a code split over several boxes is found as one
        // group.
        val groupFields = fields.filter {
            slots[it.id] == Slot.Code && it.editable
        }
        // When the page marks no Code field, the focused field is used alone. With neither, the
        // fill is refused.
        val code1 =
            groupFields.ifEmpty { listOfNotNull(filledAt?.field) }
                .ifEmpty { return FillResult.Refused("No code field on this page.") }
        // One character per box when the code is split over single-character fields.
        val values = if (code1.size > 1 && code1.all { (it.maxLength ?: 99) == 1 }) {
            // For example, "123456" over six boxes with maxLength 1 gives one digit per box. zip
            // stops at the shorter list, so extra digits or extra boxes are dropped. A missing
            // maxLength counts as 99, so such a box is never treated as single-character.
            code1.zip(code.toList()).map { (field, ch) -> FieldValue(field.id, ch.toString()) }
        } else {
            listOf(FieldValue(code1.first().id, code))
        }
        // put returns a refusal on a failed write, and that refusal is returned as is.
        put(tab, target, values)?.let { return it }
        // The code is recorded in filled only after the write succeeded.
        filled.add(code)
        return FillResult.Done(
            frame = target.frame,
            url = target.url,
            form = code1.first().form,
            slots = setOf(Slot.Code),
            submit = BwCrypto.submitButton(target, code1.first().form),
            fields = code1.map { it.id },
        )
    }

    suspend fun fillingIdentity(
        tab: Tab,
        prompt: String,
        source: SecretSource,
        site: String?,
        action: Set<Slot>?,
        filledAt: FieldFocus?,
    ): FillResult {
        // The list is read again on each call, so an identity made further down is counted once
        // the vault lists it.
        fun identities() = vault.items().filter { it.kind == Kind.Identity && it.deletedAt == null }

        // The editable fields of a frame, limited to the wanted slots if any.
        fun wanted(frame: FrameFields): List<Field> {
            val slots = Slots.of(frame.fields)
            return frame.fields.filter {
                it.editable && it.type != "search" && (action == null || slots.getValue(it.id) in action)
            }
        }

        // Insertion order follows sorted, so the user's own identity comes first. Only identities
        // whose secrets could be read end up here.
        val loaded = LinkedHashMap<String, Pair<ItemMeta, Secrets>>()

        // Yields null for an identity that wasn't loaded or that has no value for the part. Every
        // pick below is checked against this first.
        fun value(id: String, part: String): String? =
            loaded[id]?.let { (item, secrets) -> Handles.value(item, secrets, part, System.currentTimeMillis()) }

        // A refusal from BwCrypto.checked is returned before the site is compared.
        BwCrypto.checked(tab)?.let { return FillResult.Refused(it) }
        // The given site must still be the tab's.
        val host = site?.takeIf { it == hostOf(tab.state.value.url) }
            ?: return FillResult.Refused("This page can't be filled.")
        val frames: List<FrameFields> = browser.working(tab) { it.fields() }
        // Only frames on that site.
        val matching = frames.filter { hostOf(it.url) == host }
        // The focused frame is kept only if it has wanted fields. Otherwise the first matching
        // frame that has some is used.
        val target =
            filledAt?.let { f ->
                matching.firstOrNull { it.frame == f.frame }
                    ?.takeIf { wanted(it).isNotEmpty() }
            }
                ?: matching.firstOrNull { wanted(it).isNotEmpty() }
                ?: return if (action != null) {
                    FillResult.Refused("No phone or email field here to sign in with")
                } else {
                    FillResult.Refused("No fields to fill on this page.")
                }
        // Whether the model may be asked. Without it, filling falls back to the single identity or
        // to the user's own.
        val canAsk = mode.value.allows(Activity.Fill, true)
        // With no identity yet, one is made from the user's email.
        val made = if (identities().isEmpty()) {
            OwnIdentity.email(vault.items())?.let { OwnIdentity.make(vault, it) }
        } else {
            null
        }
        // A sign-in fill with a given action, or a fill without the model, needs an existing
        // identity. A model fill may still go on with free text the user typed.
        if (identities().isEmpty() && (action != null || !canAsk)) {
            return FillResult.Refused("Passwords has no details of yours to fill from")
        }
        val own = vault.own()
        // Stable sort: the own identity moves first and the others keep the vault's order.
        val sorted = identities().sortedWith(compareByDescending<ItemMeta> { it.id == own })
        val slots = Slots.of(target.fields)
        // Capped at 40 to match the field cap in ask, so the refs f1 to f40 map back to the same
        // fields.
        val fields = wanted(target).take(40)
        for (item in sorted) {
            // An identity whose key is lost is skipped. A null result means the vault is locked
            // and ends the whole fill.
            val secrets = try {
                source.secrets(item.id)
            } catch (e: VaultKeyLost) {
                continue
            } ?: return FillResult.Refused("The vault is locked.")
            loaded[item.id] = item to secrets
        }
        // The identity parts that could go into a field of this slot.
        val partsOf: (Slot) -> List<String> = { slot -> listOfNotNull(Handles.part(Kind.Identity, slot)) }
        val picks = ArrayList<Triple<Field, String, String>>()
        // The identities holding a value for at least one of the fields. This list is only used to
        // refuse a sign-in fill early.
        val fitting = loaded.keys.filter { id ->
            fields.any { field -> partsOf(slots.getValue(field.id)).any { value(id, it) != null } }
        }
        if (action != null && fitting.isEmpty()) {
            return FillResult.Refused("Your identities in Passwords hold no phone or email for this")
        }
        val texts = ArrayList<Pair<Field, String>>()
        // && binds before ||, so this branch runs for a sign-in fill with exactly one identity, or
        // whenever the model can't be asked.
        if (action != null && sorted.size == 1 || !canAsk) {
            // Without the model: the single identity, else the user's own.
            val chosen = (sorted.singleOrNull()?.id ?: own)?.takeIf { loaded.containsKey(it) }
                ?: return FillResult.Refused("Filling from an identity needs Leafmill's models")
            // The focused field is used only if it lies in the target frame and the chosen
            // identity has a value for its slot.
            val focused = fields.firstOrNull { field ->
                filledAt != null && field.id == filledAt.field.id && filledAt.frame == target.frame &&
                    partsOf(slots.getValue(field.id)).any { value(chosen, it) != null }
            }
            // A plain fill touches only the focused field when there is one. A sign-in fill, or a
            // fill with nothing focused, goes over every wanted field.
            for (field in if (action == null && focused != null) listOf(focused) else fields) {
                val part = partsOf(slots.getValue(field.id)).firstOrNull { value(chosen, it) != null }
                if (part != null) picks.add(Triple(field, chosen, part))
            }
        } else {
            // Handles are offered only for parts that hold a value and aren't secret, each
            // labelled with its identity's title and hint. The own identity is labelled as such so
            // the model can prefer it.
            val handles = loaded.values.flatMap { (item, secrets) ->
                var about = listOf(item.title, item.hint).filter { it.isNotBlank() }.distinct().joinToString(" · ")
                if (item.id == own) about = "the user's own identity, $about"
                Handles.parts(item)
                    .filter { (part, _) ->
                        Handles.value(item, secrets, part, System.currentTimeMillis()) != null &&
                            !Handles.secret(part)
                    }
                    .map { (part, label) ->
                        FillHandle(handle = Handles.of(item.id, part), label = "$label of $about".take(200))
                    }
            }
            // The prompt is passed as the ask, and at most 120 handles go to the model.
            val output = ask(target, host, "identity", fields, slots, handles.take(120), prompt)
                ?: return FillResult.Refused("Leafmill couldn't tell what to fill. Try again")
            val refs = fields.withIndex().associate { (i, field) -> "f${i + 1}" to field }
            // Handles the model names that were not offered are ignored, so it can't reach a part
            // outside the list.
            val offered = handles.take(120).map { it.handle }.toSet()
            for (mapping in output.fills) {
                val field = refs[mapping.ref] ?: continue
                // Free text is kept only if it is 1 to 200 characters after trimming and the user
                // said it in the prompt, as checked by saidIn.
                val text = mapping.text?.trim()?.takeIf { it.length in 1..200 && saidIn(it, prompt) }
                // A field counts as secret by its type, by a password slot, or by a password-like
                // word in its name, id, label or placeholder.
                val secret = field.type == "password" ||
                    slots.getValue(field.id).let { it == Slot.Password || it == Slot.NewPassword } ||
                    listOf(field.name, field.htmlId, field.label, field.placeholder)
                        .any { SECRET_NAME.containsMatchIn(it) }
                // Free text only when the user said it, and never into a secret field.
                if (mapping.handle == null && text != null && action == null && !secret &&
                    texts.none { it.first.id == field.id }
                ) {
                    texts.add(field to text)
                }
                // A mapping with free text and no handle stops here, after its text was kept.
                val handle = mapping.handle?.takeIf { it in offered } ?: continue
                val owner = handle.substringBefore('/')
                val part = handle.substringAfter('/', "")
                // The first usable handle for a field wins. Later mappings for the same field are
                // dropped.
                if (loaded.containsKey(owner) && value(owner, part) != null &&
                    picks.none { it.first.id == field.id }
                ) {
                    picks.add(Triple(field, owner, part))
                }
            }
            // Where a field got both a handle and free text, the vault value is written.
            texts.removeAll { (field, _) -> picks.any { it.first.id == field.id } }
        }
        // A sign-in fill writes a single field: the first pick is kept.
        if (action != null && picks.size > 1) picks.subList(1, picks.size).clear()
        // The refusal names the most specific reason. A sign-in fill is checked first, then
        // whether no identity was loaded, then whether the only identity is the one just made from
        // the email.
        if (picks.isEmpty() && texts.isEmpty()) {
            return FillResult.Refused(
                when {
                    action != null -> "Your identities in Passwords hold no phone or email for this"
                    loaded.isEmpty() -> "Passwords has no details of yours to fill from"
                    made != null ->
                        "Your email is saved as your details in Passwords · they hold nothing else for this yet"
                    else -> "Nothing in your identities fits these fields"
                },
            )
        }
        // Every pick was added only after value returned non-null for it, so the value is there.
        val writes = picks.map { (field, owner, part) -> field to value(owner, part)!! } + texts
        // Free-text entries are written after the vault values in the same put call.
        put(tab, target, writes.map { FieldValue(it.first.id, it.second) })?.let { return it }
        // The identities that supplied at least one written value. Free text adds none.
        val used = picks.map { it.second }.toSet()
        // In a private tab the identities are neither verified for this site nor marked used.
        if (!tab.private) {
            for (id in used) {
                vault.verify(id, host, BwCrypto.origin(target.url))
                vault.used(id)
            }
        }
        // The form is that of the first written field, which is a vault pick when there is one.
        val form = writes.first().first.form
        return FillResult.Done(
            target.frame,
            target.url,
            form,
            writes.map { slots.getValue(it.first.id) }.toSet(),
            BwCrypto.submitButton(target, form),
            writes.map { it.first.id },
            used,
            made?.takeIf { it in used },
            texts.map { it.second },
        )
    }

    suspend fun fillingItem(
        tab: Tab,
        itemId: String,
        source: SecretSource,
        site: String?,
        filledAt: FieldFocus?,
        own: Boolean,
    ): FillResult {
        // A refusal from BwCrypto.checked is returned before the item is looked up.
        BwCrypto.checked(tab)?.let { return FillResult.Refused(it) }
        // A deleted item is refused the same way as an unknown id.
        val item = vault.item(itemId)?.takeIf { it.deletedAt == null }
            ?: return FillResult.Refused("No item $itemId.")
        // The approved site counts only if it is still the tab's registrable domain.
        val approved = site?.takeIf { it == hostOf(tab.state.value.url) }
        val sites = item.sites.map { it.site }.toSet()
        // A frame may be filled when its site is the approved one or one of the item's saved
        // sites. A null site never qualifies.
        val allowedOn: (String?) -> Boolean = { host -> host != null && (host == approved || host in sites) }
        val frames: List<FrameFields> = browser.working(tab) { it.fields() }
        // The frames here are filtered by PublicSuffixSites.site.
        val allowed = frames.filter { allowedOn(PublicSuffixSites.site(it.url)) }
        val focused = filledAt?.let { f -> frames.firstOrNull { it.frame == f.frame } }
        // A focused frame that isn't allowed gives no target at all, rather than a fallback to
        // another frame.
        val target = if (focused != null) {
            focused.takeIf { it in allowed }
        } else {
            allowed.firstOrNull { frame ->
                Slots.of(frame.fields).values.any { Handles.part(item.kind, it) != null }
            }
                ?: allowed.firstOrNull { it.fields.isNotEmpty() }
        }
        // Fields on the page but no allowed frame means the item isn't tied to this site, so the
        // user is told to open it there.
        if (target == null) {
            return FillResult.Refused(
                if (frames.any { it.fields.isNotEmpty() }) {
                    "${item.title} isn't verified here; open the site and tap it there once."
                } else {
                    "No fields to fill on this page."
                },
            )
        }
        val fields = target.fields
        // hostOf gives null for unparsable URLs and for one excluded host, and such a target is
        // refused.
        val host = hostOf(target.url) ?: return FillResult.Refused("This page can't be filled.")
        val slots = Slots.of(fields)
        // The focused field's form is used when it lies in the target frame. Otherwise the form is
        // led by the slot typical of the item's kind, for example the Password field for a login.
        // Failing that, any field this kind can fill, then the first field, then -1.
        val form = filledAt?.takeIf { it.frame == target.frame }?.let { it.field.form } ?: run {
            // The field that leads this kind of item's form.
            val leads: (Slot) -> Boolean = when (item.kind) {
                Kind.Login -> { slot -> slot == Slot.Password }
                Kind.Card -> { slot -> slot == Slot.CardNumber }
                Kind.Identity -> { slot -> slot == Slot.Email }
                Kind.Note -> { _ -> false }
            }
            fields.firstOrNull { leads(slots.getValue(it.id)) }?.form
                ?: fields.firstOrNull { Handles.part(item.kind, slots.getValue(it.id)) != null }?.form
                ?: fields.firstOrNull()?.form
                ?: -1
        }
        // Only editable fields of the chosen form are planned, so a second form on the page is
        // left alone.
        val inForm = fields.filter { it.form == form && it.editable }
        val plan = ArrayList(
            inForm.mapNotNull { field ->
                Handles.part(item.kind, slots.getValue(field.id))?.let { field to it }
            },
        )
        // The default submit button for the form. The model may replace it below.
        var submit = BwCrypto.submitButton(target, form)
        // Unknown-slot fields that already hold something are not a reason to ask.
        val unknown = inForm.filter { slots[it.id] == Slot.Unknown && !it.filled }
        if (unknown.isNotEmpty()) {
            val planned = plan.map { slots.getValue(it.first.id) }
            // The model is asked only when the known slots don't already cover the item.
            val covered = when (item.kind) {
                Kind.Login -> Slot.Password in planned || Slot.NewPassword in planned ||
                    Slot.Username in planned || Slot.Email in planned
                Kind.Card -> Slot.CardNumber in planned
                Kind.Identity -> false
                Kind.Note -> true
            }
            if (!covered && mode.value.allows(Activity.Fill, true)) {
                val handles = Handles.parts(item).map { (part, label) ->
                    FillHandle(handle = Handles.of(item.id, part), label = label.take(200))
                }
                // The model sees only the fields of the chosen form, which are also what the refs
                // are rebuilt over.
                val output = ask(target, host, item.kind.key, inForm, slots, handles, null)
                if (output != null) {
                    val refs = inForm.withIndex().associate { (i, field) -> "f${i + 1}" to field }
                    for (mapping in output.fills) {
                        val field = refs[mapping.ref] ?: continue
                        val handle = mapping.handle ?: continue
                        // Only handles of this item are accepted. The part is whatever follows
                        // "itemId/".
                        val part = handle.removePrefix("$itemId/").takeIf { handle.startsWith("$itemId/") }
                            ?: continue
                        // Slot-based entries come first, so the model never overrides a field
                        // already planned.
                        if (plan.none { it.first.id == field.id }) plan.add(field to part)
                    }
                    // A ref such as "b3" becomes index 2 in the buttons list. A malformed ref
                    // becomes -1, which getOrNull turns into no change.
                    output.submit?.let { ref ->
                        target.buttons.getOrNull(ref.removePrefix("b").toIntOrNull()?.minus(1) ?: -1)
                            ?.takeIf { !NOT_SUBMIT.containsMatchIn(it.name) }
                            ?.let { submit = it }
                    }
                }
            }
        }
        // Secrets are read only after a plan exists, so a page with nothing to fill never unlocks
        // the item.
        if (plan.isEmpty()) return FillResult.Refused("No field here takes ${item.title}.")
        val secrets = try {
            source.secrets(itemId)
        } catch (e: VaultKeyLost) {
            return FillResult.Refused(e.message!!)
        } ?: return FillResult.Refused("The vault is locked.")
        // A login whose username isn't an address may keep one in a custom field.
        val emailPart = if (item.kind == Kind.Login && '@' !in item.username) {
            (item.fields + secrets.hidden).firstOrNull { '@' in it.value }?.let { "field.${it.name}" }
        } else {
            null
        }
        // A login without a username may take the user's own address.
        val identity = if (own && item.kind == Kind.Login && item.username.isEmpty()) {
            vault.own()?.let { id ->
                try {
                    source.secrets(id)?.identity
                } catch (e: VaultKeyLost) {
                    null
                }
            }
        } else {
            null
        }
        val parts = plan.map { (field, part) ->
            val takesAddress = slots[field.id] == Slot.Email || Slots.EITHER.containsMatchIn(Slots.text(field))
            // Only the username part of such a field is redirected to the address-bearing custom
            // field.
            field to if (emailPart != null && part == "username" && takesAddress) emailPart else part
        }
        val writes = parts.mapNotNull { (field, part) ->
            var value = Handles.value(item, secrets, part, System.currentTimeMillis())
            if (value == null) {
                // The identity's email is used as a fallback. A field matching EITHER falls back
                // to the phone when there is no email, and any other field that isn't an Email
                // slot gets nothing.
                value = if (identity != null) {
                    var address = identity.email
                    if (Slots.EITHER.containsMatchIn(Slots.text(field))) {
                        if (address.isEmpty()) address = identity.phone
                    } else if (slots[field.id] != Slot.Email) {
                        address = ""
                    }
                    address.ifEmpty { null }
                } else {
                    null
                }
                // The identity fallback applies only to the username part, so other missing parts
                // stay empty.
                if (part != "username") value = null
            }
            value?.let { Triple(field, part, it) }
        }
        if (writes.isEmpty()) return FillResult.Refused("${item.title} has nothing for these fields.")
        put(tab, target, writes.map { FieldValue(it.first.id, it.third) })?.let { return it }
        // Values are recorded in filled only after a successful put.
        for ((_, part, value) in writes) {
            // Secret parts and hidden custom fields go to [filled].
            if (Handles.secret(part) || secrets.hidden.any { "field.${it.name}" == part }) filled.add(value)
        }
        if (!tab.private) {
            // The item is verified only when the user approved this very host. A fill through a
            // saved site only marks the item used.
            if (approved != null && host == approved) {
                vault.verify(itemId, host, BwCrypto.origin(target.url))
            }
            vault.used(itemId)
        }
        return FillResult.Done(
            target.frame,
            target.url,
            form,
            writes.map { slots.getValue(it.first.id) }.toSet(),
            submit,
            writes.map { it.first.id },
        )
    }

    suspend fun fillingStrong(tab: Tab, password: String, filledAt: FieldFocus?): FillResult {
        BwCrypto.checked(tab)?.let { return FillResult.Refused(it) }
        // The frame of the focused field, else the first frame.
        val frames: List<FrameFields> = browser.working(tab) { it.fields() }
        // Falls back to the first frame, whether it has fields or not.
        val frame = filledAt?.let { f -> frames.firstOrNull { it.frame == f.frame } } ?: frames.firstOrNull()
        if (frame == null) return FillResult.Refused("No fields to fill on this page.")
        val fields = frame.fields
        val slots = Slots.of(fields)
        // With no focused field the form is -1, so only fields with that form value are
        // considered.
        val form = filledAt?.let { it.field.form } ?: -1
        val inForm = fields.filter { it.form == form && it.editable }
        // New-password fields are preferred, so a change form's current-password field is left
        // alone when a new one exists. Every matching field gets the password, which covers a
        // password and its confirmation.
        val targets = inForm.filter { slots[it.id] == Slot.NewPassword }
            .ifEmpty { inForm.filter { slots[it.id] == Slot.Password } }
        if (targets.isEmpty()) return FillResult.Refused("No password field here.")
        // The password is recorded in filled only after the write succeeds.
        put(tab, frame, targets.map { FieldValue(it.id, password) })?.let { return it }
        filled.add(password)
        val submit = BwCrypto.submitButton(frame, form)
        return FillResult.Done(frame.frame, frame.url, form, setOf(Slot.NewPassword), submit)
    }

    /** Types values into a frame's fields. A failed write still counts when
     *  every target field was empty before and reads as filled afterwards. */
    suspend fun put(tab: Tab, frame: FrameFields, values: List<FieldValue>): FillResult.Refused? {
        // Any outcome other than Failed counts as success.
        val outcome = browser.working(tab) { it.bridge.fill(frame.frame, BwCrypto.origin(frame.url), values) }
        if (outcome !is Outcome.Failed) return null
        val expected = values.map { it.id }.toSet()
        // Emptiness is judged from the frame snapshot the caller passed in, not from a fresh read.
        val empty = frame.fields.filter { it.id in expected && !it.filled }.map { it.id }.toSet()
        // Fields are read again to see what the page now shows.
        val after: List<FrameFields> = browser.working(tab) { it.fields() }
        val current = after.firstOrNull { it.frame == frame.frame }?.fields.orEmpty()
        // For example, two targets both empty before and both filled after count as success. If
        // one was already filled before, the failure stands, since its filled state proves nothing
        // about this write.
        return if (empty == expected && expected.all { id -> current.any { it.id == id && it.filled } }) {
            null
        } else {
            FillResult.Refused("The page changed while filling. Try again")
        }
    }

    /** Registrable domain of a page; IPs stay whole. The internal PDF viewer
     *  and unparsable URLs have none. */
    private fun hostOf(url: String): String? {
        // An unparsable URL has no host.
        val parsed = url.toHttpUrlOrNull() ?: return null
        if (parsed.host == "pdf.viewer.example") return null
        // For example, "login.example.co.uk" gives "example.co.uk". An IP address, or a host that
        // is itself a public suffix, has no result and is compared whole.
        return parsed.topPrivateDomain() ?: parsed.host
    }

    companion object {
        /**
         * Matched against a field's name, id, label and placeholder to keep free text out of
         * password-like fields.
         */
        val SECRET_NAME = Regex("password|passwd|pwd|passcode|contraseña", RegexOption.IGNORE_CASE)

        /** Words that stand for the symbols of a spoken address. */
        val SPOKEN = setOf("at", "dot", "plus", "dash", "hyphen", "underscore")

        val CHECK_WAIT = 60.toDuration(DurationUnit.SECONDS)

        val SUBMIT = Regex(
            "sign.?in|log.?in|next|continue|submit|verify|confirm|(send|get).?(me.?)?(a.?)?(code|link)|entrar|iniciar|siguiente|acceder|continuar",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Applied to the button the model picks as submit. Matches veto it, and the default button
         * stays.
         */
        val NOT_SUBMIT = Regex(
            "google|apple|facebook|microsoft|passkey|\\bqr\\b|forgot|create|register|sign.?up|show|hide|reveal|conceal|mostrar|ocultar|resend|reenviar|didn.?t|haven.?t|no code",
            RegexOption.IGNORE_CASE,
        )

        /** Whether [value] appears in [ask] as consecutive word tokens. */
        private fun saidIn(value: String, ask: String): Boolean {
            // Lowercases and splits on runs of anything but letters and digits, dropping empty
            // tokens and spoken symbol words.
            fun tokens(text: String): List<String> =
                text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() && it !in SPOKEN }

            val wanted = tokens(value).joinToString("")
            if (wanted.isEmpty()) return false
            val said = tokens(ask)
            // Every start token in the ask is tried. For example, "my email is ana at mail dot
            // com" becomes my, email, is, ana, mail, com. From "ana" the tokens build up to
            // "anamailcom" and match.
            return said.indices.any { start ->
                val built = StringBuilder()
                for (token in said.subList(start, said.size)) {
                    built.append(token)
                    // Tokens are appended until the built text is at least as long as the wanted
                    // text, so a longer overshoot fails the equality test.
                    if (built.length >= wanted.length) break
                }
                built.toString() == wanted
            }
        }
    }
}

/**
 * Records a fill on the QA timeline: what was filled, the item, and the slots it wrote or the
 * reason it was refused. Private tabs leave the item out.
 */
internal fun Tab.qaFill(what: String, item: String?, result: FillResult) {
    val timeline = Qa.timeline
    if (!timeline.on) return
    timeline.record("vault.fill", buildJsonObject {
        put("tab", id)
        put("what", what)
        if (item != null && !`private`) put("item", item)
        when (result) {
            is FillResult.Done -> put("slots", result.slots.joinToString(",") { it.name.lowercase(Locale.ROOT) })
            is FillResult.Refused -> put("refused", result.reason)
        }
    }, false)
}
