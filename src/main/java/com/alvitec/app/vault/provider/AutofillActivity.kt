/*
 * Answers an autofill authentication request by turning one vault item into a Dataset for the form
 * described in the request's assist structure. onCreate parses that structure into a form, settles
 * the purpose and a display name for the site, and then either fills an item named in the intent
 * at once or shows a secured search sheet and fills the user's choice. Both paths run fill in
 * lifecycleScope and end in done, which sets the activity result and finishes, so every outcome,
 * including a refusal, closes the activity.
 */
package com.alvitec.app.vault.provider

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.Bundle
import android.service.autofill.Dataset
import android.service.autofill.Field
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.alvitec.app.ui.AlviTecTheme
import com.alvitec.app.ui.brightness
import com.alvitec.app.ui.themeChoice
import com.alvitec.app.wiring
import com.alvitec.app.ui.kit.LocalSiteIcons
import com.alvitec.core.vault.Handles
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Slot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The autofill authentication sheet: fills an item that was already picked, or
 * lets the user search the vault for one to fill into the form.
 */
class AutofillActivity : ComponentActivity() {

    /**
     * The dataset that fills what the form wants for [purpose] from the item [id].
     * Null if the item is gone or deleted, its secrets can't be had, or no field
     * of the form could be filled.
     */
    internal suspend fun fill(
        id: String, form: AutofillForm, purpose: Purpose,
        site: String, ephemeral: Boolean,
    ): Dataset? {
        val vault = wiring.vault
        // A missing item and a soft-deleted one (deletedAt set) are treated alike: no dataset.
        val item = vault.item(id)?.takeIf { it.deletedAt == null } ?: return null
        val label = if (purpose == Purpose.Code) {
            "Fill the code on $site"
        } else {
            // A blank username falls back to the title, so the label never reads "Fill  on site".
            val t = item.username.ifBlank { item.title }
            "Fill $t on $site"
        }
        // The secrets are fetched off the main thread; a null result from put ends the fill with
        // no dataset.
        val s = withContext(Dispatchers.IO) { vault.openOrUnlock(id, label) } ?: return null
        val ids = form.ids(purpose).toSet()
        // Read once, so every field's value is computed against the same instant.
        val now = System.currentTimeMillis()
        // A login whose username is no e-mail address may keep one in a field;
        // that field then fills the form's e-mail slots.
        val codeMail = if (item.kind == Kind.Login && '@' !in item.username) {
            (item.fields + s.hidden).firstOrNull { '@' in it.value }?.name?.let { "field.$it" }
        } else {
            null
        }
        // Identity items also fill every e-mail slot of the form, even ones not listed for the
        // current purpose.
        val targets = form.fields.filter { it.id in ids || item.kind == Kind.Identity && it.slot == Slot.Email }
        // Fields the item has no value for are left out.
        val pairs = targets.mapNotNull { f ->
            val handles = if (item.kind == Kind.Login && f.slot == Slot.Email && codeMail != null) {
                listOf(codeMail)
            } else {
                // Handles.part gives at most one handle; a null yields an empty list, so the field
                // is then dropped below.
                listOfNotNull(Handles.part(item.kind, f.slot))
            }
            // The first handle that yields a value wins; if none does, the field is skipped.
            val v = handles.firstNotNullOfOrNull { h ->
                Handles.value(item, s, h, now)
            } ?: return@mapNotNull null
            val options = f.options
            val value = if (options != null) {
                // A selector takes the index of the option matching the value:
                // exactly, then by number or month name, then by prefix.
                val want = v.trim().lowercase()
                val exact = options.indexOfFirst { it.trim().lowercase() == want }.takeIf { it >= 0 }
                val month = want.toIntOrNull()
                // For example, the value "3" matches an option "03" by number, or "March" through
                // MONTHS. The value "2027" matches an option "27" because 2027 % 100 == 27 and the
                // option has two characters. The value "27" matches "2027" by n % 100.
                val idx = exact ?: when {
                    month != null -> options.indexOfFirst {
                        val o = it.trim().lowercase()
                        val n = o.toIntOrNull()
                        n != null && (n == month || n % 100 == month || month % 100 == n && o.length == 2) ||
                            month in 1..12 && o.startsWith(MONTHS[month - 1])
                    }.takeIf { it >= 0 }

                    // Values shorter than three characters get no prefix match, so "c" never picks
                    // the first option that starts with c.
                    want.length >= 3 -> options.indexOfFirst {
                        it.trim().lowercase().startsWith(want)
                    }.takeIf { it >= 0 }

                    else -> null
                } ?: return@mapNotNull null
                AutofillValue.forList(idx)
            } else {
                AutofillValue.forText(v)
            }
            f.id to value
        }
        // No fillable field means no dataset, which done turns into a cancelled result.
        if (pairs.isEmpty()) return null
        val ds = Dataset.Builder()
        for ((id, value) in pairs) ds.setField(id, Field.Builder().setValue(value).build())
        val formSite = form.site
        if (item.kind == Kind.Login) {
            // Record the form's site for a login when asked to, or when the item already knows it.
            if (ephemeral || item.sites.any { it.site == formSite }) {
                withContext(Dispatchers.IO) { vault.verify(id, formSite, formSite) }
            }
        }
        // Called after every successful fill, after the optional site record.
        withContext(Dispatchers.IO) { vault.used(id) }
        return ds.build()
    }

    /** Hand the fill back to the framework — or refuse it — and get out of the way. */
    fun done(fill: Dataset?, ephemeralDataset: Boolean) {
        // A null fill cancels. Otherwise the dataset goes back as the authentication result with
        // the ephemeral flag.
        if (fill == null) setResult(Activity.RESULT_CANCELED)
        else setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, fill)
                .putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT_EPHEMERAL_DATASET, ephemeralDataset),
        )
        // The activity finishes in both cases, so callers need not close it themselves.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val structure = intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, AssistStructure::class.java)
        val form = if (structure != null) {
            val caller = structure.activityComponent.packageName
            of(structure, trusted(this, caller))
        } else {
            null
        }
        // A missing structure, or a form Offers.of rejects, is refused at once, and the UI is
        // never set up.
        if (form == null) return done(null, false)

        // A missing or unknown purpose key falls back to Login.
        val purpose = Purpose.entries.firstOrNull { it.key == intent.getStringExtra("purpose") } ?: Purpose.Login

        // A web page is named by its site; an app by its label, else its package.
        val app = form.packageName
        val apps = wiring.apps
        // For example, a web form on a domain is named by form.site, while an app with no label is
        // named by its package name.
        val site = if (form.webDomain != null) form.site else apps.label(app) ?: app

        // The item was already picked: fill it without showing the sheet.
        val pick = intent.getStringExtra("item")
        if (pick != null) {
            lifecycleScope.launch {
                // The return below skips the sheet. The coroutine ends in done, which sets the
                // result and finishes.
                done(fill(pick, form, purpose, site, false), false)
            }
            return
        }

        // Keep the search sheet out of screenshots and recents.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)

        // The sites verified for an app; a web page has none.
        val hosts = if (form.webDomain == null) wiring.apps.verifiedSites(app) else emptySet()

        setContent {
            val settings by wiring.settings.theme.collectAsStateWithLifecycle()
            AlviTecTheme(themeChoice(settings), brightness(settings)) {
                CompositionLocalProvider(LocalSiteIcons provides wiring.siteIcons) {
                    // Picking an item fills it and answers with that dataset, even when it is
                    // null. Dismissing the sheet answers with a refusal.
                    Search(
                        form,
                        purpose,
                        site,
                        hosts,
                        { meta ->
                            lifecycleScope.launch { done(fill(meta.id, form, purpose, site, false), false) }
                        },
                        { done(null, false) },
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The entries must stay in calendar order, because a month number m is matched by the
         * prefix at index m - 1.
         */
        val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    }
}
