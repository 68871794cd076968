/*
 * Runs one of several small callbacks chosen by classId, each reading the values captured in f0 to
 * f4 and taking its argument through p1. The cases handle the after-import export file (delete or
 * open), finishing an export-folder pick, rewriting a sealed vault row, and rebuilding database
 * tables. Kinds 1 to 5, library bodies R8 merged in, stand in VaultLambda9Library.kt. The
 * constructor taking classId 7 fills the fields itself; with the Int-only constructor the caller
 * must set f0 to f4 before invoke, or the casts fail.
 */
package com.alvitec.core.vault

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.Wiring
import com.alvitec.app.ui.AfterImport
import com.alvitec.app.ui.AfterImport.ExportFile
import com.alvitec.app.ui.writeExport
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.core.db.Vault_item
import com.alvitec.core.system.LocalSchema
import com.alvitec.core.system.SortKeyComparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.FileNotFoundException

/**
 * Every field is cast back to the type its case expects, so which value goes in which field must
 * match the case for classId exactly.
 */
class VaultLambda9 : (Any?) -> Any? {
    @JvmField val classId: Int
    @JvmField var f0: Any? = null
    @JvmField var f1: Any? = null
    @JvmField var f2: Any? = null
    @JvmField var f3: Any? = null
    @JvmField var f4: Any? = null

    override operator fun invoke(p1: Any?): Any? {
        when (classId) {
            7 -> {
                val function = f0 as () -> Unit
                val kit = f1 as Wiring
                val context = f2 as Context
                val importState = f3 as State<AfterImport.State>
                val fileGone = f4 as MutableState<LineState?>
                val row = p1 as AfterImportRow
                when {
                    // A row with id "tidy" only runs the captured callback and skips all file
                    // handling below.
                    row.id == "tidy" -> function()
                    else -> {
                        val file = importState.value.file
                        // The shown import state decides between deleting and opening, but the
                        // delete path then rereads the file from kit.afterImport.state, so both
                        // states should agree.
                        if (file != null && file.deletable) {
                            val st = kit.afterImport.state
                            val file = st.value.file
                            // Starts true so that with no stored file the user still sees the
                            // deleted message.
                            var gone = true
                            if (file != null) {
                                // A file that is already missing counts as deleted
                                gone =
                                    runCatching {
                                        // The call's Boolean result becomes gone, and any thrown
                                        // failure other than FileNotFoundException becomes false.
                                        DocumentsContract.deleteDocument(kit.afterImport.context.contentResolver, Uri.parse(file.uri))
                                    }.fold({ it }, { it is FileNotFoundException })
                                // On success the file is cleared from the saved state; on failure
                                // it is saved again with its deletable flag false, so the next tap
                                // takes the open branch instead of retrying the delete.
                                if (gone) kit.afterImport.save(st.value.copy(file = null)) else
                                    kit.afterImport.save(st.value.copy(file = ExportFile(file.uri, file.name, file.place, false)))
                            }
                            fileGone.value =
                                if (gone) LineState("Export file deleted", "delete") else
                                    LineState("Android won't let Leafmark delete it · Show file opens it", "error")
                        } else {
                            var opened = false
                            val shown = kit.afterImport.state.value.file
                            if (shown != null) {
                                val intent =
                                    if (shown.place == "Downloads") {
                                        Intent(
                                            DownloadManager.ACTION_VIEW_DOWNLOADS,
                                        )
                                    } else {
                                        Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(
                                                Uri.parse(shown.uri),
                                                "application/json",
                                            ).addFlags(
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                            )
                                    }
                                opened =
                                    runCatching {
                                        // The new-task flag is added because the context need not
                                        // be an Activity, and starting an activity from a
                                        // non-Activity context needs it. A missing viewer app or
                                        // other failure leaves opened false.
                                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    }.isSuccess
                            }
                            // The error is shown both when no file is stored and when the launch
                            // failed.
                            if (!opened) {
                                fileGone.value =
                                    LineState(
                                        "Couldn't open it · find " +
                                            "${importState.value.file?.name} in the Files app",
                                        "error",
                                    )
                            }
                        }
                    }
                }
                Unit
            }

            6 -> {
                val exportDir = f0 as (Any?) -> Unit
                val scope = f1 as CoroutineScope
                val pendingDest = f2 as MutableState<String?>
                val kit = f3 as Wiring
                val context = f4 as Context
                val uri = p1 as Uri?
                val dest = pendingDest.value
                // The pending destination is cleared before use, so a later result cannot reuse
                // it.
                pendingDest.value = null

                when {
                    // A cancelled picker (null uri) or no pending destination reports null to
                    // exportDir; otherwise the export runs in the coroutine and exportDir gets
                    // Unit only after exportJson returns.
                    uri == null || dest == null -> exportDir(null)
                    else ->
                        scope.launch {
                            exportJson(context, kit, uri, dest)
                            exportDir(Unit)
                        }
                }
                Unit
            }

            0 -> {
                val ref = f0 as Vault
                val loaded = f1 as Secrets
                val res = f2 as Vault_item
                val newBlob = f3 as ByteArray
                val id = f4 as String
                // A password tag is written only when loaded has a password; otherwise that
                // argument is null. The blob is encrypted with loaded before the call, and
                // res.updated is passed on as the stored updated value.
                ref.q.updateSealed(
                    BwCrypto.joined(BwCrypto.holds(loaded)),
                    Handles.held(loaded).joinToString(","),
                    BwCrypto.hint(Kind.of(res.kind), loaded),
                    loaded.password
                        ?.let {
                            ref.keys.tag(it)
                        },
                    ref.totpTag(
                        loaded.totp,
                    ),
                    Vault.since(loaded, res.password_since),
                    ref.encrypt(newBlob, loaded),
                    res.updated,
                    id,
                )
                // Both pending markers for id are cleared only after the update call returns, so
                // if it throws they stay set.
                ref.q.clearPending(id)
                ref.q.clearGrantPending(id)
            }

            else -> {
                val tables = f0 as LinkedHashSet<String>
                val schemaTables = f1 as Map<String, *>
                val driver = f2 as AndroidSqliteDriver
                val existingTables = f3 as Map<String, *>
                val entriesByTable = f4 as LinkedHashMap<String, List<LocalSchema.Entry>>

                // Drop the tables that exist, then recreate the ones the schema knows
                for (table in tables.filter { existingTables.containsKey(it) }) {
                    driver.execute(null, "DROP TABLE IF EXISTS \"$table\"", 0)
                }
                for (table in tables.filter { schemaTables.containsKey(it) }) {
                    // getValue throws when a schema table has no entry list; the table is created
                    // before its indexes and triggers, which rely on it.
                    entriesByTable
                        .getValue(table)
                        .filter { it.table == table }
                        .sortedWith(SortKeyComparator(1))
                        .forEach { driver.execute(null, it.sql, 0) }
                }

                // Clear search rows of the rebuilt sources unless the search tables are rebuilt too
                val indexed = tables.mapNotNull { LocalSchema.INDEXED[it] }
                // Search rows are cleared only when search_doc is not itself being rebuilt, the
                // schema has it, and at least one rebuilt table is indexed.
                if ("search_doc" !in tables && schemaTables.containsKey("search_doc") && indexed.isNotEmpty()) {
                    // Sources become a quoted comma list such as 'a', 'b' for the IN clause.
                    val sources = indexed.joinToString { "'$it'" }
                    // search_text rows go first because their subquery finds them through
                    // search_doc rows that the next statement deletes.
                    driver.execute(
                        null,
                        "DELETE FROM search_text WHERE docid IN (SELECT id FROM search_doc WHERE source IN (" +
                            sources + "))",
                        0,
                    )
                    driver.execute(null, "DELETE FROM search_doc WHERE source IN (" + sources + ")", 0)
                }
            }
        }
        // Every case ends here and returns Unit.
        return Unit
    }

    /**
     * Builds the after-import row handler with classId 7, storing the captured values in the order
     * that case reads them.
     */
    constructor(
        function: () -> Unit,
        kit: Wiring,
        context: Context,
        importState: State<AfterImport.State>,
        fileGone: MutableState<LineState?>,
    ) {
        classId = 7
        f0 = function
        f1 = kit
        f2 = context
        f3 = importState
        f4 = fileGone
    }

    /**
     * Sets only the case number; f0 to f4 stay null until the caller fills them.
     */
    constructor(classId: Int) {
        this.classId = classId
    }
}

/**
 * Writes the passwords export [json] to the file the user picked at [uri] (case 6); a file that
 * can't be written is left as it was. The export dialog hands in its [wiring] too.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun exportJson(context: Context, wiring: Wiring, uri: Uri, json: String) {
    writeExport(context, uri, json)
}
