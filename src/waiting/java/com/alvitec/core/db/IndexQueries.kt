/*
 * Wraps SQL statements for vault items, search text, memories, offers, tasks, pages and settings
 * behind typed Kotlin calls on one SqlDriver. Each write method binds its arguments to a fixed
 * statement, runs it, then calls notifyQueries with the affected table name so live queries
 * listening on that table re-run. Read methods return Query objects that run their SQL only when
 * executed and register listeners on the tables they read. The driver, its listener registry and
 * the transaction support inherited from TransacterImpl are the only state the methods share.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement carries a fixed integer that keys its prepared statement in the driver and
 * labels its change notification, so each statement's number has to stay unique and unchanged.
 * Several writes can be grouped atomically through the inherited transaction call.
 */
class IndexQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * With OR REPLACE, a row that clashes with an existing one on a unique key removes that row
     * before the new one goes in, so calling this again for the same key overwrites the wrapped
     * bytes.
     */
    fun addGrantKey(
        grant_id: String,
        item_id: String?,
        pending_id: Long,
        wrapped: ByteArray?,
    ) {
        // Bind indexes are zero-based and follow the placeholder order in the SQL, not the
        // parameter order of the Kotlin call.
        driver.execute(630489769, "INSERT OR REPLACE INTO vault_grant_key(grant_id, item_id, pending_id, wrapped) VALUES (?, ?, ?, ?)", 4) {
                bindString(0, grant_id)
                bindString(1, item_id)
                bindLong(2, pending_id)
                bindBytes(3, wrapped)
            }
        // Emitting the table name wakes every listener registered on vault_grant_key, including
        // queries built elsewhere in this class.
        notifyQueries(630489769) { emit ->
            emit("vault_grant_key")
        }
    }

    /**
     * New offers always start with used_at and uses at 0. Since the statement has no OR clause, a
     * constraint clash fails the call instead of being skipped.
     */
    fun addOffer(
        target: String?,
        title: String?,
        icon: String?,
        action: String?,
        aliases: String?,
        origin: String,
        at: Long,
    ) {
        driver.execute(-267074865, "INSERT INTO offer(target, title, icon, action, aliases, origin, at, used_at, uses) VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0)", 7) {
                bindString(0, target)
                bindString(1, title)
                bindString(2, icon)
                bindString(3, action)
                bindString(4, aliases)
                bindString(5, origin)
                bindLong(6, at)
            }
        notifyQueries(-267074865) { emit ->
            emit("offer")
        }
    }

    /**
     * verified is the first parameter but is bound last, because binding follows the column list
     * in the SQL.
     */
    fun addSite(
        verified: Long,
        item_id: String,
        site: String,
        url: String,
    ) {
        // OR IGNORE skips a row that would break a uniqueness constraint and keeps the existing
        // row, so a second add with the same key does not refresh url or verified.
        driver.execute(154621261, "INSERT OR IGNORE INTO vault_site(item_id, site, url, verified) VALUES (?, ?, ?, ?)", 4) {
                bindString(0, item_id)
                bindString(1, site)
                bindString(2, url)
                bindLong(3, verified)
            }
        notifyQueries(154621261) { emit ->
            emit("vault_site")
        }
    }

    fun addSource(
        fingerprint: String,
        item_id: String,
    ) {
        // A duplicate fingerprint and item pair is dropped silently, so repeated calls for the
        // same pair are harmless.
        driver.execute(-1727236959, "INSERT OR IGNORE INTO vault_source(fingerprint, item_id) VALUES (?, ?)", 2) {
                bindString(0, fingerprint)
                bindString(1, item_id)
            }
        notifyQueries(-1727236959) { emit ->
            emit("vault_source")
        }
    }

    fun addTag(item_id: String, tag: String) {
        driver.execute(697725140, "INSERT OR IGNORE INTO vault_tag(item_id, tag) VALUES (?, ?)", 2) {
                bindString(0, item_id)
                bindString(1, tag)
            }
        notifyQueries(697725140) { emit ->
            emit("vault_tag")
        }
    }

    /**
     * The IS NULL guard makes the first answer final: once a need has an answer, later calls match
     * no row and change nothing, yet they still send a notification.
     */
    fun answerNeed(
        answer: String?,
        id: String,
    ) {
        driver.execute(1348440555, "UPDATE need SET answer = ? WHERE id = ? AND answer IS NULL", 2) {
                bindString(0, answer)
                bindString(1, id)
            }
        notifyQueries(1348440555) { emit ->
            emit("need")
        }
    }

    fun clearGrantPending(item_id: String) {
        // Only rows with a positive pending_id are removed, so grant keys stored with pending_id 0
        // or below survive for the item.
        driver.execute(1950693197, "DELETE FROM vault_grant_key WHERE item_id = ? AND pending_id > 0", 1) {
                bindString(0, item_id)
            }
        notifyQueries(1950693197) { emit ->
            emit("vault_grant_key")
        }
    }

    /**
     * Together with clearSites and clearTags this removes one kind of child row for an item. They
     * run separately, so callers wanting all of them gone at once need a transaction.
     */
    fun clearPending(item_id: String) {
        driver.execute(-1278034971, "DELETE FROM vault_pending WHERE item_id = ?", 1) {
                bindString(0, item_id)
            }
        notifyQueries(-1278034971) { emit ->
            emit("vault_pending")
        }
    }

    fun clearSites(item_id: String) {
        driver.execute(1659664346, "DELETE FROM vault_site WHERE item_id = ?", 1) {
                bindString(0, item_id)
            }
        notifyQueries(1659664346) { emit ->
            emit("vault_site")
        }
    }

    fun clearTags(item_id: String) {
        driver.execute(1300485259, "DELETE FROM vault_tag WHERE item_id = ?", 1) {
                bindString(0, item_id)
            }
        notifyQueries(1300485259) { emit ->
            emit("vault_tag")
        }
    }

    /**
     * The row is matched by docid, the same value insertText stored, so callers must pass the
     * rowid of the related doc.
     */
    fun deleteText(docid: Long) {
        driver.execute(1667234867, "DELETE FROM search_text WHERE docid = ?", 1) {
                bindLong(0, docid)
            }
        notifyQueries(1667234867) { emit ->
            emit("search_text")
        }
    }

    fun deleteTurns(task_id: String) {
        driver.execute(-1952311532, "DELETE FROM task_turn WHERE task_id = ?", 1) {
                bindString(0, task_id)
            }
        notifyQueries(-1952311532) { emit ->
            emit("task_turn")
        }
    }

    fun deleteVisit(id: Long) {
        driver.execute(-765481517, "DELETE FROM visit WHERE id = ?", 1) {
                bindLong(0, id)
            }
        notifyQueries(-765481517) { emit ->
            emit("visit")
        }
    }

    /**
     * doc and docId run the same SQL and listen on the same table, and differ only in the mapper
     * that turns each row into a result.
     */
    fun doc(source: String?, ref: String) = DocQuery(source, ref) { cursor ->
        DocMapper(cursor)
    }

    fun docId(source: String?, ref: String) = DocQuery(source, ref) { cursor ->
        DocIdMapper(cursor)
    }

    fun find(
        does: String,
        kind: String?,
        value_: String,
    ): FindQuery<Memory> = FindQuery(does, kind, value_) { cursor ->
        FindMapper(cursor)
    }

    /**
     * Deleting an id that does not exist is a no-op, but listeners on memory are still notified.
     */
    fun forgetMemory(id: Long) {
        driver.execute(-1589571614, "DELETE FROM memory WHERE id = ?", 1) {
                bindLong(0, id)
            }
        notifyQueries(-1589571614) { emit ->
            emit("memory")
        }
    }

    fun get_2(id: String?) = PageQuery(id) { cursor ->
        GetMapper(cursor)
    }

    fun grantKey(
        pending_id: Long,
        grant_id: String,
        item_id: String,
    ) = GrantKeyQuery(grant_id, item_id, pending_id) { cursor ->
        GrantKeyMapper(cursor)
    }

    fun grantsOf(id: String): ItemQuery<VaultGrantKey> = ItemQuery(id) { cursor ->
        GrantsOfMapper(cursor)
    }

    /**
     * The text argument is written to the words column. docid ties the entry to a doc row, because
     * match and lastVisitOf join on doc.rowid = docid.
     */
    fun insertText(
        docid: Long,
        title: String?,
        text: String?,
    ) {
        // A plain INSERT: adding a second entry for a docid without calling deleteText first can
        // leave two entries for the same doc.
        driver.execute(868811329, "INSERT INTO search_text(docid, title, words) VALUES (?, ?, ?)", 3) {
                bindLong(0, docid)
                bindString(1, title)
                bindString(2, text)
            }
        notifyQueries(868811329) { emit ->
            emit("search_text")
        }
    }

    fun item(id: String): ItemQuery<Vault_item> = ItemQuery(id) { cursor ->
        ItemMapper(cursor)
    }

    /**
     * Returns at most one url, taken from the newest visit doc on host source whose text matches
     * search_text.
     */
    fun lastVisitOf(search_text: String, source: String) = MatchInQuery(search_text, source) { cursor ->
        LastVisitOfMapper(cursor)
    }

    /**
     * The caller's mapper gets the ten columns in SELECT order. docid, kind, ref and body are read
     * with !! and must be non-null, while the rest may be null when the json field or title is
     * missing.
     */
    fun <T : Any> match(search_text: String?, mapper: (
        docid: Long,
        title: String?,
        text: String?,
        kind: String,
        ref: String,
        body: String,
        url: String?,
        host: String?,
        at: Long?,
        rank: Double?,
    ) -> T): MatchQuery<T> = MatchQuery(search_text) { cursor ->
        mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getDouble(9)
    )
    }

    /**
     * Listens on memory only and returns every memory row in ascending id order.
     */
    fun memories(): Query<Memory> = Query(346891763, arrayOf("memory"), driver, "Memory.sq", "memories", "SELECT memory.id, memory.text, memory.source, memory.at FROM memory ORDER BY id") { cursor ->
        MemoriesMapper(cursor)
    }

    fun need(id: String): NeedQuery<Need> = NeedQuery(id) { cursor ->
        NeedMapper(cursor)
    }

    /**
     * Resets the task's steps to an empty JSON array and stamps run_started, leaving title, state
     * and the other columns as they are.
     */
    fun newRun(
        run_started: Long,
        id: String?,
    ) {
        driver.execute(310963394, "UPDATE task SET steps = '[]', run_started = ? WHERE id = ?", 2) {
                bindLong(0, run_started)
                bindString(1, id)
            }
        notifyQueries(310963394) { emit ->
            emit("task")
        }
    }

    fun offerByTarget(target: String?): DroppedQuery<Offer> = DroppedQuery(target) { cursor ->
        OfferByTargetMapper(cursor)
    }

    /**
     * Lists every offer in id order, including the used_at and uses counters set by addOffer.
     */
    fun offers(): Query<Offer> = Query(1957763883, arrayOf("offer"), driver, "Memory.sq", "offers", "SELECT offer.id, offer.target, offer.title, offer.icon, offer.action, offer.aliases, offer.origin, offer.at, offer.used_at, offer.uses FROM offer ORDER BY id") { cursor ->
        OffersMapper(cursor)
    }

    fun openNeeds(id: String): NeedQuery<Need> = NeedQuery(id) { cursor ->
        OpenNeedsMapper(cursor)
    }

    /**
     * Rows whose state is NULL are left out as well, because NULL != 'closed' is not true in SQL.
     * In SQLite, pages with a NULL last_seen sort last under DESC.
     */
    fun openPages(): Query<Page> = Query(-1404011571, arrayOf("page"), driver, "Pages.sq", "openPages", "SELECT page.id, page.url, page.title, page.opener, page.state, page.scroll_x, page.scroll_y, page.desktop, page.last_seen FROM page WHERE state != 'closed' ORDER BY last_seen DESC") { cursor ->
        OpenPagesMapper(cursor)
    }

    /**
     * Reads outbox in rowid order and is notified only through the outbox table, which no write in
     * this class touches.
     */
    fun pending(): Query<Outbox> = Query(956784199, arrayOf("outbox"), driver, "Outbox.sq", "pending", "SELECT client_id, body FROM outbox ORDER BY rowid") { cursor ->
        OutboxPendingMapper(cursor)
    }

    /**
     * Replacing on the key makes this an upsert, so one key holds at most one value and the newest
     * write wins.
     */
    fun put(key: String?, value: String) {
        driver.execute(539768281, "INSERT OR REPLACE INTO setting(key, value) VALUES (?, ?)", 2) {
                bindString(0, key)
                bindString(1, value)
            }
        notifyQueries(539768281) { emit ->
            emit("setting")
        }
    }

    fun removeOffer(id: Long) {
        driver.execute(-713697500, "DELETE FROM offer WHERE id = ?", 1) {
                bindLong(0, id)
            }
        notifyQueries(-713697500) { emit ->
            emit("offer")
        }
    }

    /**
     * Wipes the run history back to empty arrays and zero counters and clears running, summary and
     * follow_up. Only title, input, state and updated take new values.
     */
    fun restart(
        title: String,
        input: String?,
        state: String?,
        id: String?,
        updated: Long,
    ) {
        // Bound in placeholder order: title, input, state, updated, then id last for the WHERE
        // clause.
        driver.execute(302277880, "UPDATE task SET title = ?, input = ?, calls = '[]', results = '[]', running = NULL, said = '[]', turns = 0, base = 0, state = ?, summary = NULL, updated = ?, follow_up = NULL WHERE id = ?", 5) {
                bindString(0, title)
                bindString(1, input)
                bindString(2, state)
                bindLong(3, updated)
                bindString(4, id)
            }
        notifyQueries(302277880) { emit ->
            emit("task")
        }
    }

    /**
     * Passing null for deleted_at clears the deletion mark, so the same call both marks an item
     * deleted and restores it.
     */
    fun setDeleted(deleted_at: Long?, id: String) {
        driver.execute(-1661934222, "UPDATE vault_item SET deleted_at = ? WHERE id = ?", 2) {
                bindLong(0, deleted_at)
                bindString(1, id)
            }
        notifyQueries(-1661934222) { emit ->
            emit("vault_item")
        }
    }

    /**
     * Changes only state, summary and updated. Counters and history stay as they are, unlike
     * restart.
     */
    fun setState(
        updated: Long,
        state: String,
        summary: String?,
        id: String?,
    ) {
        driver.execute(-1772774522, "UPDATE task SET state = ?, summary = ?, updated = ? WHERE id = ?", 4) {
                bindString(0, state)
                bindString(1, summary)
                bindLong(2, updated)
                bindString(3, id)
            }
        notifyQueries(-1772774522) { emit ->
            emit("task")
        }
    }

    fun setTabs(tabs: String?, id: String) {
        driver.execute(1189751273, "UPDATE task SET tabs = ? WHERE id = ?", 2) {
                bindString(0, tabs)
                bindString(1, id)
            }
        notifyQueries(1189751273) { emit ->
            emit("task")
        }
    }

    /**
     * Without ORDER BY, the order of the rows is up to SQLite.
     */
    fun sites(): Query<Vault_site> = Query(-237799151, arrayOf("vault_site"), driver, "Vault.sq", "sites", "SELECT vault_site.item_id, vault_site.site, vault_site.url, vault_site.verified FROM vault_site") { cursor ->
        SitesMapper(cursor)
    }

    fun task(id: String): NeedQuery<Task> = NeedQuery(id) { cursor ->
        TaskMapper(cursor)
    }

    fun tasksIn(id: List<String>?): Query<Task> = TasksInQuery(id) { cursor ->
        TasksInMapper(cursor)
    }

    /**
     * site_tags is written to the holds column and secrets to the parts column. The other
     * parameters map to columns of the same name, with updated_at going to updated.
     */
    fun updateSealed(
        site_tags: String?,
        secrets: String?,
        hint: String?,
        password_tag: String?,
        totp_tag: String?,
        password_since: Long?,
        payload: ByteArray?,
        updated_at: Long,
        id: String,
    ) {
        // Nine placeholders: the first eight set columns and the ninth, id, picks the row. Binding
        // out of this order would write values into the wrong columns.
        driver.execute(-1526232352, "UPDATE vault_item SET holds = ?, parts = ?, hint = ?, password_tag = ?, totp_tag = ?, password_since = ?, payload = ?, updated = ? WHERE id = ?", 9) {
                bindString(0, site_tags)
                bindString(1, secrets)
                bindString(2, hint)
                bindString(3, password_tag)
                bindString(4, totp_tag)
                bindLong(5, password_since)
                bindBytes(6, payload)
                bindLong(7, updated_at)
                bindString(8, id)
            }
        notifyQueries(-1526232352) { emit ->
            emit("vault_item")
        }
    }

    fun verdict(id: String?) = PageQuery(id) { cursor ->
        VerdictMapper(cursor)
    }

    /**
     * This overload of pending takes an id and returns vault items, while the one with no
     * arguments reads the outbox.
     */
    fun pending(id: String): ItemQuery<Vault_item> = ItemQuery(id) { cursor ->
        VaultPendingMapper(cursor)
    }

    /**
     * Holds its bind arguments as fields, so every re-run after a notification on doc uses the
     * same source and ref.
     */
    inner class DocQuery<out T : Any>(
        public val source: String?,
        public val ref: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers only on doc, so writes that emit other table names never trigger a re-run.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("doc", listener = listener)
        }

        /**
         * kind must equal 'secret:' joined with source, so source "mail" matches kind
         * 'secret:mail'. A null source makes the concatenation NULL, and then no row matches.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1252830826, """
            |SELECT doc.rowid, doc.body, doc.ref
            |FROM doc
            |WHERE kind = ('secret:' || ?) AND ref = ?
            """.trimMargin(), mapper, 2) {
            bindString(0, source)
            bindString(1, ref)
        }

        override fun toString(): String = "index.sq:doc"
    }

    /**
     * Full-text search over search_text joined back to doc, giving each hit's snippet, doc fields
     * and a few JSON fields pulled from the body.
     */
    inner class MatchQuery<out T : Any>(
        public val search_text: String?,
        mapper: (cursor: SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens on both tables, since either a changed index entry or a changed doc body can
         * change the result.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_text", "doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_text", "doc", listener = listener)
        }

        /**
         * The snippet takes text from any column (-1), adds no highlight markers, marks cuts with
         * an ellipsis and keeps up to 14 tokens. Hits come back ordered by the FTS rank, at most
         * three of them.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(802232367, """
            |SELECT search_text.docid, search_text.title,
            |       snippet(search_text, -1, '', '', ' …', 14) AS text,
            |       doc.kind, doc.ref, doc.body,
            |       json_extract(doc.body, '$.url') AS url,
            |       json_extract(doc.body, '$.host') AS host,
            |       json_extract(doc.body, '$.at') AS at,
            |       rank
            |FROM search_text
            |JOIN doc ON doc.rowid = search_text.docid
            |WHERE search_text MATCH ?
            |ORDER BY rank LIMIT 3
            """.trimMargin(), mapper, 1) {
            bindString(0, search_text)
        }

        override fun toString(): String = "index.sq:match"
    }

    /**
     * Reads search_text inside its subquery but listens only on doc, so a change that emits only
     * search_text does not re-run it.
     */
    inner class MatchInQuery<out T : Any>(
        public val search_text: String,
        public val source: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("doc", listener = listener)
        }

        /**
         * The MATCH subquery narrows the rows to visit docs whose indexed text matches, the host
         * filter keeps one site, and sorting by the body's at value with LIMIT 1 picks the latest
         * visit.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2130737268, """
            |SELECT json_extract(doc.body, '$.url') AS url
            |FROM doc
            |WHERE kind = 'visit'
            |  AND rowid IN (SELECT docid FROM search_text WHERE search_text MATCH ?)
            |  AND json_extract(doc.body, '$.host') = ?
            |ORDER BY json_extract(doc.body, '$.at') DESC
            |LIMIT 1
            """.trimMargin(), mapper, 2) {
            bindString(0, search_text)
            bindString(1, source)
        }

        override fun toString(): String = "index.sq:lastVisitOf"
    }
}
