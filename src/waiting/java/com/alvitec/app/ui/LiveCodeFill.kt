/*
 * fillCodes caches TOTP codes in a snapshot map keyed by item id, storing each code with the tag
 * it was made for, while fillAutofill passes the activity's fill result to done.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.alvitec.app.vault.provider.AutofillActivity
import com.alvitec.app.vault.provider.AutofillForm
import com.alvitec.app.vault.provider.Purpose
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Vault

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LiveCodeFill {
    suspend fun fillCodes(
        locked: Boolean,
        list: List<ItemMeta>,
        map: SnapshotStateMap<String, Pair<String?, String?>>,
        vault: Vault,
    ) {
        if (locked) return

        // Only items with no cached code, or one made for another TOTP tag
        val pending = list.filter {
            val e = map[it.id]
            // With no entry, e is null and e?.first is null, so the containsKey check is what
            // catches an item whose tag is also null.
            e?.first != it.totpTag || !map.containsKey(it.id)
        }
        for (m in pending) {
            // The fetch runs on Dispatchers.Default, and storing the tag with the code lets the
            // next call skip the item while its tag is unchanged.
            withContext(Dispatchers.Default) { runCatching { vault.open(m.id).totp } }
                .onSuccess { map[m.id] = m.totpTag to it }
        }
    }

    suspend fun fillAutofill(
        activity: AutofillActivity,
        reason: String,
        parse: AutofillForm,
        purpose: Purpose,
        packageName: String,
        locked: Boolean,
    ) {
        // A throwing fill becomes a null response, so done is still called.
        val response = runCatching { activity.fill(reason, parse, purpose, packageName, locked) }.getOrNull()
        activity.done(response, locked)
    }
}
