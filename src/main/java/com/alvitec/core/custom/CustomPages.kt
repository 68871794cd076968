/*
 * The written (custom) pages: each saved page is a row of the custom_page table, its HTML and
 * pictures are files under PageFiles, and it stands in the search index under "custom". A private
 * page is held in memory only, its files in a separate folder, so nothing of it outlives the
 * process. tick counts the changes, and changes is its read-only view that screens follow.
 */
package com.alvitec.core.custom

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Index
import com.alvitec.core.request.Lead
import com.alvitec.core.shell.WrittenFrom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The store of written pages. */
class CustomPages(
    val db: AlviTecDbImpl,
    private val driver: SqlDriver,
    val files: PageFiles,
    /** The files of the private pages. */
    val heldFiles: PageFiles,
    val index: Index?,
) {
    /** The private pages, by id; they never reach the database. */
    val held = MutableStateFlow<Map<String, CustomPage>>(emptyMap())
    val tick = MutableStateFlow(0L)
    val changes: StateFlow<Long> = tick.asStateFlow()

    /** Where page [id]'s HTML and pictures are kept. */
    fun filesOf(id: String): PageFiles = if (id in held.value) heldFiles else files

    fun get(id: String): CustomPage? =
        held.value[id] ?: query("SELECT $COLUMNS FROM custom_page WHERE id = ?", id).firstOrNull()

    /** Every page, the private ones first, then the saved ones by last use. */
    fun all(): List<CustomPage> =
        held.value.values.toList() + query("SELECT $COLUMNS FROM custom_page ORDER BY used_at DESC", null)

    /** Saves [page], and its [html] when given, then counts the change. */
    fun put(page: CustomPage, html: String?) {
        if (page.isPrivate) {
            held.value = held.value + (page.id to page)
        } else {
            driver.execute(null, "INSERT OR REPLACE INTO custom_page ($COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 11) {
                bindString(0, page.id)
                bindString(1, page.title)
                bindString(2, page.overview)
                bindString(3, page.origin.name)
                bindString(4, WireJson.encodeToString(links, page.read))
                bindString(5, WireJson.encodeToString(links, page.sources))
                bindString(6, WireJson.encodeToString(pictures, page.pictures))
                bindLong(7, if (page.open) 1L else 0L)
                bindLong(8, page.usedAt)
                bindLong(9, page.writtenAt)
                bindString(10, page.conversation)
            }
            // The sheet finds a saved page by its title and overview.
            index?.put("custom", Doc(page.id, page.title, page.fromLine(), Lead.Icon("description"), page.overview, maxOf(page.usedAt, page.writtenAt)), 0)
        }
        if (html != null) filesOf(page.id).write(page.id, html)
        tick.value = tick.value + 1L
    }

    private fun query(sql: String, id: String?): List<CustomPage> =
        driver.executeQuery(null, sql, { cursor ->
            val rows = ArrayList<CustomPage>()
            while (cursor.next().value) rows.add(page(cursor))
            QueryResult.Value(rows)
        }, if (id == null) 0 else 1) { if (id != null) bindString(0, id) }.value

    private fun page(c: SqlCursor) = CustomPage(
        c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, WrittenFrom.valueOf(c.getString(3)!!),
        WireJson.decodeFromString(links, c.getString(4)!!), WireJson.decodeFromString(links, c.getString(5)!!),
        WireJson.decodeFromString(pictures, c.getString(6)!!), c.getLong(7) == 1L, c.getLong(8)!!, c.getLong(9)!!,
        c.getString(10), false,
    )

    private companion object {
        const val COLUMNS = "id, title, overview, origin, read_from, sources, pictures, open, used_at, written_at, conversation"
        val links = ListSerializer(SourceLink.serializer())
        val pictures = MapSerializer(String.serializer(), String.serializer())
    }
}
