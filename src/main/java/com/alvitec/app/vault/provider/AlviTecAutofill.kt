/*
 * Builds autofill suggestions for other apps' forms and hands them to the system's fill UI.
 * onFillRequest reads the newest fill context on an IO coroutine, parses it into a form, looks up
 * matching logins and calls response. response collects Entry suggestions in one shared list, with
 * help from responseOthers and responseSearch, and the list order becomes dataset order. Each
 * entry becomes a dataset with a dropdown view and, when the keyboard asks, an inline chip.
 * Entries carrying a code fill directly, while the rest open AutofillActivity. When delayed fill
 * is allowed, a later response is pushed through the request's delayed-fill sender after the app
 * is linked or a new code arrives.
 */
package com.alvitec.app.vault.provider

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.Field
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.InlinePresentation
import android.service.autofill.Presentations
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.inline.InlinePresentationSpec

import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi

import com.alvitec.app.wiring
import com.alvitec.browser.R
import com.alvitec.core.vault.CodeSource
import com.alvitec.core.vault.Holds
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Slot
import com.alvitec.core.vault.Vault

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The AlviTec autofill service. For the focused app or site it offers
 * stored logins, 2-step codes, cards and identity details as datasets.
 *
 * Datasets without a code launch [AutofillActivity] when picked, which
 * fills in the values.
 */
class AlviTecAutofill : AutofillService() {

    /**
     * Verified sites are passed only for native app forms, which have no web domain; web forms
     * pass an empty set.
     */
    private fun logins(form: AutofillForm): List<ItemMeta> =
        com.alvitec.app.vault.provider.logins(wiring.vault, form.site,
            if (form.webDomain == null) wiring.apps.verifiedSites(form.packageName) else emptySet())

    /**
     * Returns null when no entry is produced, so the system shows nothing; deferring adds
     * FLAG_DELAY_FILL so a second response may follow.
     */
    private fun response(form: AutofillForm, request: FillRequest, logins: List<ItemMeta>, deferring: Boolean): FillResponse? {
        val wiring = this.wiring
        val vault = wiring.vault
        val labels = wiring.apps
        val label = if (form.webDomain != null) form.site else labels.label(form.packageName) ?: form.packageName
        val entries = ArrayList<Entry>()
        val login = form.ids(Purpose.Login)
        if (login.isNotEmpty()) {
            val loginFields = form.fields.filter { it.id in login }
            // Each login field maps to the ids of at most the first five logins, in list order,
            // that hold its slot; a sixth matching login gets no suggestion on that field.
            val matched = loginFields.associate { field ->
                field.id to logins.filter { holds(it, field.slot) }.take(5).map { it.id }.toSet()
            }
            // One entry per login, covering only the fields where that login made the top five; a
            // login that is first for username but sixth for password fills just the username
            // field.
            for (item in logins) {
                val fields = loginFields.filter { item.id in matched.getValue(it.id) }.map { it.id }
                if (fields.isNotEmpty())
                    // The title is the username, or the item title if the username is blank; meta
                    // repeats the item title only when it differs, e.g. username "ana" and title
                    // "Mail" give title "ana" and meta "Mail".
                    entries += Entry(
                        key = "login:${item.id}",
                        title = item.username.ifBlank { item.title },
                        meta = item.username.ifBlank { item.title }.let { item.title.takeIf { t -> t != it }.orEmpty() },
                        icon = R.drawable.autofill_login,
                        ids = fields,
                        purpose = Purpose.Login,
                        item = item.id,
                    )
            }
            val unmatched = loginFields.filter { matched.getValue(it.id).isEmpty() }
            // Fields with at least one match get a general search entry, while fields with none
            // get a search entry naming the app or site.
            val rest = unmatched.map { it.id }
            (login - rest.toSet()).takeIf { it.isNotEmpty() }?.let { responseSearch(entries, Purpose.Login, it, "Pick another login") }
            if (rest.isNotEmpty()) responseSearch(entries, Purpose.Login, rest, "Pick the login for $label")
            // Email fields that no login fills fall back to the owner's identity, if the vault has
            // one and it fills Email.
            val emails = unmatched.filter { it.slot == Slot.Email }.map { it.id }
            if (emails.isNotEmpty()) {
                val own = vault.own()?.let(vault::item)?.takeIf { it.fills(Slot.Email) }
                if (own != null) entries += Entry(
                    key = "identity:${own.id}",
                    title = own.title,
                    meta = listOf("You", own.hint).filter { it.isNotBlank() && it != own.title }.joinToString(" · "),
                    icon = R.drawable.autofill_person,
                    ids = emails,
                    purpose = Purpose.Identity,
                    item = own.id,
                )
            }
        }
        val code = form.ids(Purpose.Code)
        if (code.isNotEmpty()) {
            // Every login with a stored TOTP secret becomes one entry that targets all code fields
            // at once.
            val totp = logins.filter { Holds.Totp in it.has }
            for (item in totp) entries += Entry(
                key = "code:${item.id}",
                title = "2-step code · ${item.username.ifBlank { item.title }}",
                meta = item.title,
                icon = R.drawable.autofill_code,
                ids = code,
                purpose = Purpose.Code,
                item = item.id,
            )
            // The latest received code is typed directly from its text; it has no item, so it
            // needs no unlocking.
            val sms = wiring.codes.latest()
            if (sms != null) entries += Entry(
                key = "received:${sms.id}",
                title = sms.code,
                meta = if (sms.source == CodeSource.Sms) "SMS from ${sms.sender}" else "From ${sms.sender}",
                icon = R.drawable.autofill_code,
                ids = code,
                purpose = Purpose.Code,
                code = sms.code,
            )
            responseSearch(entries, Purpose.Code, code, if (totp.isEmpty()) "Pick the 2-step code for $label" else "Pick another 2-step code")
        }
        // Cards are capped at five per field and identities at three.
        responseOthers(form, vault, entries, Purpose.Card, Kind.Card, 5, "Pick another card", "Pick a card for $label")
        responseOthers(form, vault, entries, Purpose.Identity, Kind.Identity, 3, "Pick other details", "Pick details for $label")
        if (entries.isEmpty()) return null

        // A focused field the form did not pick up also gets the entries of the form's main field
        val nofill = request.fillContexts.lastOrNull()?.focusedId?.takeUnless { it in form.held }
        // The anchor is the first non-password login field, else the first login field. Without
        // login fields, it is the first field of the form's only purpose, and it is null when the
        // form has several purposes or none.
        val loginTargets = form.fields.filter { form.purpose(it) == Purpose.Login }
        val anchor = if (loginTargets.isNotEmpty()) loginTargets.firstOrNull { it.slot != Slot.Password } ?: loginTargets.first()
        else form.fields.mapNotNull(form::purpose).toSet().singleOrNull()
            ?.let { place -> form.fields.first { form.purpose(it) == place } }
        // Every entry that reaches the anchor also lists the unheld focused field, so suggestions
        // appear wherever the user is typing.
        if (anchor != null && nofill != null) entries.replaceAll { entry ->
            if (anchor.id in entry.ids) Entry(entry.key, entry.title, entry.meta, entry.icon, entry.ids + nofill, entry.purpose, entry.item, entry.code)
            else entry
        }

        val ghost = request.inlineSuggestionsRequest
        val host = ghost?.inlinePresentationSpecs.orEmpty()
        // avail is zero when the keyboard sent no inline request, which makes every spec lookup
        // below return null.
        val avail = ghost?.maxSuggestionCount ?: 0
        // also holds the fields covered by real suggestions; wide holds the fields that only
        // search entries reach.
        val also = entries.filter { !it.search }.flatMap(Entry::ids).toSet()
        val wide = entries.filter(Entry::search).flatMap(Entry::ids).filter { it !in also }.toSet()
        val count = hashMapOf<AutofillId, Int>()

        val response = FillResponse.Builder().apply {
            if (deferring) setFlags(FillResponse.FLAG_DELAY_FILL)
        }
        for (entry in entries) {
            val refer = entry.ids.associateWith {
                // Search entries take spec 0 on wide fields and the last slot elsewhere. Real
                // suggestions take indices 0 up to avail-2 per field, keeping the last slot free.
                // With avail 4, a field's first three real entries get specs 0–2, the fourth gets
                // none and appears only in the dropdown, and search gets spec 3.
                if (entry.search) host.responseSpec(if (it in wide) 0 else avail - 1)
                else count.getOrDefault(it, 0).takeIf { n -> n < avail - 1 }?.let { n ->
                    count[it] = n + 1
                    host.responseSpec(n)
                }
            }
            // Each targeted field gets the same presentation, so picking any of them selects the
            // whole dataset.
            val set = Dataset.Builder().apply { for (id in entry.ids) setField(id, Field.Builder().apply {
                setPresentations(Presentations.Builder().run {
                    setMenuPresentation(RemoteViews(packageName, R.layout.autofill_entry).apply {
                        setImageViewResource(R.id.autofill_icon, entry.icon)
                        setTextViewText(R.id.autofill_title, entry.title)
                        setTextViewText(R.id.autofill_meta, entry.meta)
                        // A blank meta is hidden so the title is not followed by an empty line.
                        setViewVisibility(R.id.autofill_meta, if (entry.meta.isBlank()) View.GONE else View.VISIBLE)
                    })
                    refer[id]?.also { spec ->
                        val pinned = entry.search && id !in wide
                        // An inline chip is built only when the keyboard's style accepts version 1
                        // of the inline UI; otherwise the field has just the dropdown view.
                        if (UiVersions.getVersions(spec.style).contains(UiVersions.INLINE_UI_VERSION_1)) {
                            // The attribution intent opens this app's launcher activity, or an
                            // empty intent if there is none; the per-entry identifier and request
                            // code keep each entry's PendingIntent separate.
                            val attribution = PendingIntent.getActivity(this@AlviTecAutofill, entry.key.hashCode(),
                                (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).setIdentifier("attribution:${entry.key}"),
                                PendingIntent.FLAG_IMMUTABLE)
                            InlineSuggestionUi.newContentBuilder(attribution).apply {
                                setContentDescription(listOf(entry.title, entry.meta).filter(CharSequence::isNotBlank).joinToString(", "))
                                if (!pinned) {
                                    setTitle(entry.title)
                                    if (entry.meta.isNotBlank()) setSubtitle(entry.meta)
                                }
                                setStartIcon(Icon.createWithResource(this@AlviTecAutofill, entry.icon))
                            }.build().slice.also {
                                setInlinePresentation(InlinePresentation(it, spec, pinned))
                            }
                        }
                    }
                    build()
                })
                // Direct codes are written into the code fields but not into the extra focused
                // field added above.
                entry.code?.let { value -> if (id != nofill) setValue(AutofillValue.forText(value)) }
                // The match-all filter keeps search entries visible whatever the user has typed.
                if (entry.search) setFilter(ANY)
            }.build()) }
            // Entries without a code are locked behind AutofillActivity, which gets the purpose
            // key and, if set, the item id. Request code 0 is shared, so the identifier keeps each
            // entry's intent apart, and FLAG_MUTABLE lets the framework add its fill extras.
            if (entry.code == null) set.setAuthentication(PendingIntent.getActivity(this, 0,
                Intent(this@AlviTecAutofill, AutofillActivity::class.java).setIdentifier("autofill:${entry.key}").putExtra("purpose", entry.purpose.key).run {
                    if (entry.item != null) putExtra("item", entry.item)
                    this },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
            response.addDataset(set.build())
        }
        return response.build()
    }

    private fun responseOthers(form: AutofillForm, vault: Vault, entries: ArrayList<Entry>, purpose: Purpose, kind: Kind, limit: Int, more: String, skip: String)
    {
        val step = form.fields.filter { form.purpose(it) == purpose }
        if (step.isNotEmpty()) {
            // Items of the kind are sorted with the owner's item first, and the stable sort keeps
            // vault order for the rest; with no items, nothing is added, not even search entries.
            val items = run { val own = vault.own()
                vault.items().filter { it.kind == kind }.sortedWith(compareByDescending<ItemMeta> { it.id == own }) }
                .takeIf(List<*>::isNotEmpty) ?: return
            val mine = vault.own()
            // Each field keeps at most limit ids, taken from the sorted list.
            val fields = step.associate { field ->
                field.id to items.filter { it.fills(field.slot) }.take(limit).map { it.id }.toSet() }
            for (item in items) {
                val purposes = step.filter { item.id in fields.getValue(it.id) }.map { it.id }
                // Cards show their hint, or the title when the hint is blank; identities show
                // "You" for the owner, then a hint that differs from the title, joined by " · ".
                if (purposes.isNotEmpty()) entries += if (kind == Kind.Card) Entry(
                    key = "card:${item.id}",
                    title = item.hint.ifBlank { item.title },
                    meta = item.title.takeUnless { it == item.hint || item.hint.isBlank() }.orEmpty(),
                    icon = R.drawable.autofill_card,
                    ids = purposes,
                    purpose = purpose,
                    item = item.id,
                ) else Entry(
                    key = "identity:${item.id}",
                    title = item.title,
                    meta = listOfNotNull(
                        "You".takeIf { item.id == mine },
                        item.hint.takeIf { it.isNotBlank() && it != item.title }).joinToString(" · "),
                    icon = R.drawable.autofill_person,
                    ids = purposes,
                    purpose = purpose,
                    item = item.id,
                )
            }
            // Despite its name, matched holds the fields no item fills, and they get the skip
            // text; main holds the fields with suggestions.
            val matched = step.filter { fields.getValue(it.id).isEmpty() }.map { it.id }
            val main = step.filter { it.id !in matched }.map { it.id }
            if (main.isNotEmpty()) responseSearch(entries, purpose, main, more)
            if (matched.isNotEmpty()) responseSearch(entries, purpose, matched, skip)
        }
    }

    /**
     * All search entries of one purpose share the key, so their intents carry the same identifier
     * and extras.
     */
    private fun responseSearch(entries: ArrayList<Entry>, purpose: Purpose, ids: List<AutofillId>, text: String) {
        entries += Entry(
            key = "search:${purpose.key}",
            title = "Search AlviTec",
            meta = text,
            icon = R.drawable.autofill_key,
            ids = ids,
            purpose = purpose,
        )
    }
    /**
     * A negative index or an empty spec list gives null, and indices beyond the list clamp to its
     * last spec.
     */
    private fun List<InlinePresentationSpec>.responseSpec(key: Int): InlinePresentationSpec?
    {
        return if (key < 0 || isEmpty()) null
        else getOrNull(key.coerceAtMost(size -1))
    }

    override fun onFillRequest(request: FillRequest, signal: CancellationSignal, callback: FillCallback) {
        // Without a structure, the request is answered at once with no suggestions.
        val structure = request.fillContexts.lastOrNull()?.structure ?: run {
            callback.onSuccess(null)
            return
        }
        val app = structure.activityComponent.packageName
        // Requests from this app's own package get no suggestions; the others are handled off the
        // main thread.
        if (app != packageName) wiring.scope.launch(Dispatchers.IO) {
            val wiring = this@AlviTecAutofill.wiring
            // A form that fails to parse becomes null, which later sends a null response.
            val send = runCatching { of(structure, trusted(this@AlviTecAutofill, app)) }.getOrNull()
            val hasCode = send != null && send.ids(Purpose.Code).isNotEmpty()
            // Logins are looked up only when the form has code or login fields.
            val found = send?.takeIf { hasCode || it.ids(Purpose.Login).isNotEmpty() }
                ?.let { runCatching { logins(it) }.getOrNull() }.orEmpty()
            // An app without known logins may get them once it is linked to a site
            val wait = send != null && send.webDomain == null && found.isEmpty() &&
                (hasCode || send.ids(Purpose.Login).isNotEmpty())
            // The delayed-fill sender is kept only when a follow-up response may come, and its
            // presence turns on FLAG_DELAY_FILL.
            val sender = request.delayedFillIntentSender?.takeIf { hasCode || wait }
            // Taken before responding, so only codes that arrive afterwards trigger the follow-up.
            val latest = wiring.codes.received.value.firstOrNull()?.id
            // Cancellation is checked before building and again before the callback, so a
            // cancelled request is never answered.
            val filled = send?.takeUnless { signal.isCanceled }?.let { runCatching { response(it, request, found, sender != null) }.getOrNull() }
            if (signal.isCanceled) return@launch
            callback.onSuccess(filled)
            if (send == null || filled == null) return@launch
            if (wait) {
                val label = wiring.apps.label(send.packageName) ?: send.packageName
                // The user counts as on a code field when focus is on one or the form has no login
                // fields.
                val onCode = hasCode && (request.fillContexts.lastOrNull()?.focusedId in send.ids(Purpose.Code) ||
                    send.ids(Purpose.Login).isEmpty())
                // The app is linked at once and logins are looked up again; if some are found, a
                // full response is pushed through the sender and no code wait follows.
                if (!onCode && sender != null) {
                    wiring.appLogins.link(send.packageName, label)
                    val linked = logins(send)
                    if (linked.isNotEmpty()) {
                        runCatching {
                            sender.sendIntent(this@AlviTecAutofill, 0, Intent().putExtra("android.service.autofill.extra.FILL_RESPONSE",
                                response(send, request, linked, false)), null, null)
                        }
                        return@launch
                    }
                } else wiring.scope.launch(Dispatchers.IO) { wiring.appLogins.link(send.packageName, label) }
            }
            if (!hasCode || sender == null) return@launch
            // Wait for a code newer than the one known at the request
            if (withTimeoutOrNull(120_000) { wiring.codes.received.first { it.firstOrNull()?.id != latest } } != null) runCatching {
                sender.sendIntent(this@AlviTecAutofill, 0, Intent().putExtra("android.service.autofill.extra.FILL_RESPONSE",
                    response(send, request, logins(send), false)), null, null)
            }
        }.also { job -> signal.setOnCancelListener { job.cancel() } } else callback.onSuccess(null)
    }

    /**
     * Reports success without reading the request.
     */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        callback.onSuccess()
    }

    companion object {
        /**
         * Compiled with DOTALL so it matches any text, including line breaks.
         */
        @JvmField
        val ANY: Pattern = Pattern.compile(".*", Pattern.DOTALL)
    }

    /** One suggestion of the fill response, with the fields it fills. */
    class Entry(
        val key: String,
        val title: String,
        val meta: String,
        val icon: Int,
        val ids: List<AutofillId>,
        val purpose: Purpose,
        val item: String? = null,
        /** When set, the value to type directly instead of unlocking. */
        val code: String? = null,
    ) { val search get() = item == null && code == null }
}
