/*
 * Keeps standing wishes in a database table and mirrors them in a state flow for observers. The
 * same wishes are registered in the index under the "wish" kind when the object is built. keep and
 * drop write rows and then reload the whole list with read. Rows whose values no longer map to a
 * wish are skipped.
 */
package com.alvitec.core.translate

import com.alvitec.core.db.IndexQueries
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Index
import com.alvitec.core.request.Lead
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The standing wishes, kept in the database, mirrored in a flow for the screens and placed in
 * the index under the "wish" kind.
 */
class Wishes(val db: AlviTecDbImpl, val index: Index) {
    /**
     * A getter, so every call reads db.wishesQueries again.
     */
    val q: IndexQueries
        get() = db.wishesQueries

    /** All standing wishes, ordered by id. Reloaded after every change. */
    val stored = MutableStateFlow(read())
    /**
     * Read-only view for observers; only this class writes through stored.
     */
    val list: StateFlow<List<Wish>> = stored.asStateFlow()

    /**
     * Runs after stored is filled, since initialisers run in declaration order; it replaces every
     * existing entry of the "wish" kind.
     */
    init { index.replace("wish", stored.value.map { it.doc() }) }

    /** Set the standing wish for [does] of pages that are [condition], with the [title] to show. */
    fun keep(does: WishDoes, condition: WishCondition, title: String): Wish {
        // Upsert and find share one transaction, so the returned wish is the row just written;
        // executeAsOne throws on no match and the !! throws if the row cannot map back to a wish.
        val wish = db.transactionWithResult {
            q.upsert(
                does.wire, condition.kindColumn, condition.valueColumn, title, System.currentTimeMillis()
            )
            q.find(does.wire, condition.kindColumn, condition.valueColumn).executeAsOne().wish()!!
        }
        // Reloaded after the transaction ends, so the flow shows committed rows.
        stored.value = read()
        return wish
    }

    /** Turn the wish that keeps [does] of [condition] off, answering what stood there. */
    fun drop(does: WishDoes, condition: WishCondition): Wish? =
        q.find(does.wire, condition.kindColumn, condition.valueColumn).executeAsOneOrNull()?.wish()?.let { w ->
            drop(w.id)
            // Answers the wish as it stood before deletion; when no row matches, nothing is
            // deleted and null comes back.
            w
        }

    /** Turn a wish off by id. */
    fun drop(id: Long) {
        db.transaction {
            q.delete(id)
        }
        stored.value = read()
    }

    // --- the loads

    fun read(): ArrayList<Wish> =
        q.all().executeAsList().mapNotNullTo(arrayListOf()) { it.wish() }

    companion object {
        /** A standing wish as a document in the index. */
        @JvmStatic
        fun Wish.doc() = Doc(
            id.toString(), title,
            "Standing wish",
            Lead.Icon(does.icon), "wish always standing ${condition.valueColumn}", at,
        )

        /** A stored row into a lived wish, or null when a value in it no longer fits its type. */
        @JvmStatic
        fun com.alvitec.core.db.Wish.wish(): Wish? {
            // An unknown wire value yields null, so read leaves that row out.
            val does = WishDoes.entries.find { it.wire == this@wish.does } ?: return null
            // Only the "lang" and "site" kinds map; any other kind yields null.
            val condition = when (kind) {
                "lang" -> WishCondition.Language(value_)
                "site" -> WishCondition.Site(value_)
                else -> return null
            }
            return Wish(id, does, condition, title, at)
        }
    }
}
