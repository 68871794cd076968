/*
 * Holds the copy handlers for item rows. classId 0 copies a field, and any other classId copies an
 * old password from history. Both copy through VaultClipboard, using secrets and context, which
 * must be set before the call.
 */
package com.alvitec.app.ui

import android.content.Context
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.screens.FieldKind
import com.alvitec.app.ui.screens.FieldUi
import com.alvitec.app.vault.VaultClipboard
import com.alvitec.core.vault.Secrets

class LivePasswordsLambda32(val classId: Int) : Function1<Any, Unit> {
    lateinit var secrets: Secrets
    lateinit var context: Context

    override fun invoke(row: Any) {
        when (classId) {
            0 -> {
                val f = row as FieldUi
                // The field with id "codes" copies all recovery codes, one per line, in place of
                // its shown value. Only fields of kind Secret are marked sensitive.
                val copyValue = if (f.id == "codes") secrets.recoveryCodes.joinToString("\n") else f.value
                VaultClipboard.copy(context, f.label, copyValue, f.kind == FieldKind.Secret)
            }
            else -> {
                val r = row as RowUi
                // A row id such as "h2" gives index 2. A non-numeric remainder throws
                // NumberFormatException, and an index beyond the history copies nothing.
                val index = r.id.removePrefix("h").toInt()
                val old = secrets.history.getOrNull(index)
                if (old != null) VaultClipboard.copy(context, "Old password", old.password, true)
            }
        }
    }
}
