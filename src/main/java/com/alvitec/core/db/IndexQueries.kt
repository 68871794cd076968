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

    /** Stores grant [id] of [owner] over the items [scopes], made at [created]. */
    fun insertGrant(id: String, owner: String, scopes: List<String>, created: Long) {
        driver.execute(null, "INSERT INTO vault_grant(id, owner, created) VALUES (?, ?, ?)", 3) {
                bindString(0, id)
                bindString(1, owner)
                bindLong(2, created)
            }
        for (item in scopes) {
            driver.execute(null, "INSERT OR IGNORE INTO vault_grant_api(grant_id, item_id) VALUES (?, ?)", 2) {
                    bindString(0, id)
                    bindString(1, item)
                }
        }
        notifyQueries(-1240767794) { emit ->
            emit("vault_grant")
            emit("vault_grant_api")
            emit("vault_grant_key")
        }
    }

    /** Deletes grant [id] with its items and wrapped keys. */
    fun deleteGrantById(id: String) {
        driver.execute(null, "DELETE FROM vault_grant_key WHERE grant_id = ?", 1) { bindString(0, id) }
        driver.execute(null, "DELETE FROM vault_grant_api WHERE grant_id = ?", 1) { bindString(0, id) }
        driver.execute(null, "DELETE FROM vault_grant WHERE id = ?", 1) { bindString(0, id) }
        notifyQueries(-1240767794) { emit ->
            emit("vault_grant")
            emit("vault_grant_api")
            emit("vault_grant_key")
        }
    }

    /** The owners that hold a grant, each once. */
    fun grantOwners(): Query<String> = Query(1627857825, arrayOf("vault_grant"), driver, "Vault.sq", "grantOwners", "SELECT DISTINCT owner FROM vault_grant") { cursor ->
        cursor.getString(0)!!
    }

    /** Whether a grant of [owner] covers the item [item_id]. */
    fun grantCovers(owner: String, item_id: String): Boolean =
        driver.executeQuery(null, "SELECT 1 FROM vault_grant_api JOIN vault_grant ON vault_grant.id = vault_grant_api.grant_id WHERE vault_grant.owner = ? AND vault_grant_api.item_id = ? LIMIT 1", { cursor ->
            QueryResult.Value(cursor.next().value)
        }, 2) {
            bindString(0, owner)
            bindString(1, item_id)
        }.value

    /** The driver, for the compiled callers that run their own statements on these tables. */
    val sqlDriver: SqlDriver get() = driver

    /** Tells the listeners of the tables that [tables] names that they changed. */
    fun notifyChanged(identifier: Int, tables: ((String) -> Unit) -> Unit) = notifyQueries(identifier, tables)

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
     * id of the related search_doc row.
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
     * doc and docId run the same SQL, listen on the same table and map the same row.
     */
    fun doc(source: String, ref: String): Query<Search_doc> = DocQuery(source, ref) { cursor ->
        searchDoc(cursor)
    }

    fun docId(source: String, ref: String): Query<Search_doc> = DocQuery(source, ref) { cursor ->
        searchDoc(cursor)
    }

    fun find(
        does: String,
        kind: String,
        value_: String,
    ): Query<Wish> = WishesQueriesFindQuery(driver, does, kind, value_) { cursor ->
        WishesFindMapper(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
            cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!)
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

    fun get(key: String): Query<String> = GetQuery(key) { cursor ->
        cursor.getString(0)!!
    }

    fun grantKey(
        pending_id: Long,
        grant_id: String,
        item_id: String,
    ): Query<ByteArray> = GrantKeyQuery(grant_id, item_id, pending_id) { cursor ->
        cursor.getBytes(0)!!
    }

    fun grantsOf(owner: String): Query<Vault_grant> = GrantsOfQuery(owner) { cursor ->
        VaultQueriesGrantsOfFactory(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
    }

    /**
     * The text argument is written to the words column. docid ties the entry to a search_doc row,
     * because the match queries join on search_doc.id = docid.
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

    fun item(id: String): Query<Vault_item> = ItemQuery(id) { cursor ->
        vaultItem(cursor)
    }

    /**
     * Returns at most one row: the newest visit of url in the page page_id.
     */
    fun lastVisitOf(page_id: String, url: String): Query<LastVisitOf> = LastVisitOfQuery(page_id, url) { cursor ->
        LastVisitOf(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
    }

    /**
     * The caller's mapper gets the search_doc columns in SELECT order, then the indexed words,
     * which are null only when the text row holds none.
     */
    fun <T : Any> match(search_text: String, mapper: (
        id: Long,
        source: String,
        ref: String,
        url: String?,
        title: String,
        meta: String,
        lead: String,
        at: Long,
        weight: Long,
        words: String?,
    ) -> T): Query<T> = MatchQuery(search_text) { cursor -> hit(cursor, mapper) }

    /**
     * Listens on memory only and returns every memory row in ascending id order.
     */
    fun memories(): Query<Memory> = Query(346891763, arrayOf("memory"), driver, "Memory.sq", "memories", "SELECT memory.id, memory.text, memory.source, memory.at FROM memory ORDER BY id") { cursor ->
        MemoriesFactory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3)!!)
    }

    fun need(id: String): Query<Need> = NeedQuery(id) { cursor ->
        need(cursor)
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

    fun offerByTarget(target: String): Query<Offer> = OfferByTargetQuery(target) { cursor ->
        offer(cursor, OfferByTargetFactory)
    }

    /**
     * Lists every offer in id order, including the used_at and uses counters set by addOffer.
     */
    fun offers(): Query<Offer> = Query(1957763883, arrayOf("offer"), driver, "Memory.sq", "offers", "SELECT offer.id, offer.target, offer.title, offer.icon, offer.action, offer.aliases, offer.origin, offer.at, offer.used_at, offer.uses FROM offer ORDER BY id") { cursor ->
        offer(cursor, OffersFactory)
    }

    fun openNeeds(task_id: String): Query<Need> = OpenNeedsQuery(task_id) { cursor ->
        need(cursor)
    }

    /**
     * Rows whose state is NULL are left out as well, because NULL != 'closed' is not true in SQL.
     * In SQLite, pages with a NULL last_seen sort last under DESC.
     */
    fun openPages(): Query<Page> = Query(-1404011571, arrayOf("page"), driver, "Pages.sq", "openPages", "SELECT page.id, page.url, page.title, page.opener, page.state, page.scroll_x, page.scroll_y, page.desktop, page.last_seen FROM page WHERE state != 'closed' ORDER BY last_seen DESC") { cursor ->
        page(cursor)
    }

    /**
     * Reads outbox in rowid order and is notified only through the outbox table, which no write in
     * this class touches.
     */
    fun pending(): Query<Outbox> = Query(956784199, arrayOf("outbox"), driver, "Outbox.sq", "pending", "SELECT client_id, body FROM outbox ORDER BY rowid") { cursor ->
        OutboxPendingFactory(cursor.getString(0)!!, cursor.getString(1)!!)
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

    /** Deletes the setting under [key], so reading it gives null again. */
    fun unset(key: String) {
        driver.execute(-78313094, "DELETE FROM setting WHERE key = ?", 1) {
            bindString(0, key)
        }
        // Settings flows re-query, so none keeps showing the deleted value.
        notifyQueries(-78313094) { emit -> emit("setting") }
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
        Vault_site(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3)!!)
    }

    fun task(id: String): Query<Task> = TaskQuery(id) { cursor ->
        task(cursor)
    }

    fun tasksIn(state: Collection<String>): Query<Task> = TasksInQuery(state) { cursor ->
        task(cursor)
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

    fun verdict(site: String): Query<Verdict> = VerdictQuery(site) { cursor ->
        VerdictFactory(cursor.getString(0)!!, cursor.getString(1)!!)
    }

    /**
     * This overload of pending takes an item id and returns its pending changes, while the one
     * with no arguments reads the outbox.
     */
    fun pending(item_id: String): Query<Vault_pending> = PendingQuery(item_id) { cursor ->
        Vault_pending(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getBytes(2)!!, cursor.getBytes(3)!!, cursor.getLong(4)!!)
    }

    // The statements below serve the callers that the other query files leave out, in
    // the same generated shape: a write binds in placeholder order and notifies its table, a read
    // returns a Query that listens on the tables it reads.

    fun insertDoc(
        source: String,
        ref: String,
        url: String?,
        title: String,
        meta: String,
        lead: String,
        at: Long,
        weight: Long,
    ) {
        driver.execute(1914509663, "INSERT INTO search_doc(source, ref, url, title, meta, lead, at, weight) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 8) {
            bindString(0, source)
            bindString(1, ref)
            bindString(2, url)
            bindString(3, title)
            bindString(4, meta)
            bindString(5, lead)
            bindLong(6, at)
            bindLong(7, weight)
        }
        notifyQueries(1914509663) { emit -> emit("search_doc") }
    }

    fun updateDoc(
        url: String?,
        title: String,
        meta: String,
        lead: String,
        at: Long,
        weight: Long,
        id: Long,
    ) {
        driver.execute(349776207, "UPDATE search_doc SET url = ?, title = ?, meta = ?, lead = ?, at = ?, weight = ? WHERE id = ?", 7) {
            bindString(0, url)
            bindString(1, title)
            bindString(2, meta)
            bindString(3, lead)
            bindLong(4, at)
            bindLong(5, weight)
            bindLong(6, id)
        }
        notifyQueries(349776207) { emit -> emit("search_doc") }
    }

    fun deleteDoc(id: Long) {
        driver.execute(1940265261, "DELETE FROM search_doc WHERE id = ?", 1) {
            bindLong(0, id)
        }
        notifyQueries(1940265261) { emit -> emit("search_doc") }
    }

    /**
     * The rowid of the last insert on this connection, so it is read inside the transaction that
     * inserted.
     */
    fun lastId(): Query<Long> = Query(-1062388559, arrayOf("search_doc"), driver, "Index.sq", "lastId", "SELECT last_insert_rowid()") { cursor ->
        cursor.getLong(0)!!
    }

    fun ids(source: String): Query<Long> = IdsQuery(source) { cursor ->
        cursor.getLong(0)!!
    }

    fun textWords(docid: Long): Query<TextWords> = IndexQueriesTextWordsQuery(driver, docid) { cursor ->
        TextWords(cursor.getString(0))
    }

    fun <T : Any> matchIn(search_text: String, source: Collection<String>, mapper: (
        id: Long,
        source: String,
        ref: String,
        url: String?,
        title: String,
        meta: String,
        lead: String,
        at: Long,
        weight: Long,
        words: String?,
    ) -> T): Query<T> = MatchInQuery(search_text, source) { cursor -> hit(cursor, mapper) }

    /**
     * Like matchIn, limited to documents whose at lies in [from, until).
     */
    fun <T : Any> matchInWithin(search_text: String, source: Collection<String>, from: Long, until: Long, mapper: (
        id: Long,
        source: String,
        ref: String,
        url: String?,
        title: String,
        meta: String,
        lead: String,
        at: Long,
        weight: Long,
        words: String?,
    ) -> T): Query<T> = MatchInWithinQuery(search_text, source, from, until) { cursor -> hit(cursor, mapper) }

    fun recent(source: Collection<String>, value_: Long): Query<Search_doc> = RecentQuery(source, value_) { cursor ->
        searchDoc(cursor)
    }

    fun recentWithin(source: Collection<String>, from: Long, until: Long, value_: Long): Query<Search_doc> =
        RecentWithinQuery(source, from, until, value_) { cursor -> searchDoc(cursor) }

    /**
     * The summed weight of every document under each of the given leads.
     */
    fun siteWeights(lead: Collection<String>): Query<SiteWeights> = SiteWeightsQuery(lead) { cursor ->
        SiteWeights(cursor.getString(0)!!, cursor.getLong(1)!!)
    }

    /**
     * A second insert for one client id replaces the first, so a record is queued once.
     */
    fun insert(client_id: String, body: String) {
        driver.execute(-2061726076, "INSERT OR REPLACE INTO outbox(client_id, body) VALUES (?, ?)", 2) {
            bindString(0, client_id)
            bindString(1, body)
        }
        notifyQueries(-2061726076) { emit -> emit("outbox") }
    }

    fun sent(client_id: String) {
        driver.execute(-815263197, "DELETE FROM outbox WHERE client_id = ?", 1) {
            bindString(0, client_id)
        }
        notifyQueries(-815263197) { emit -> emit("outbox") }
    }

    /**
     * One verdict per site; a newer check replaces the older one.
     */
    fun writeVerdict(site: String, verdict: String, reason: String, at: Long) {
        driver.execute(-839848440, "INSERT OR REPLACE INTO verdict(site, verdict, reason, at) VALUES (?, ?, ?, ?)", 4) {
            bindString(0, site)
            bindString(1, verdict)
            bindString(2, reason)
            bindLong(3, at)
        }
        notifyQueries(-839848440) { emit -> emit("verdict") }
    }

    fun addMemory(text: String, source: String, at: Long) {
        driver.execute(-1980364126, "INSERT INTO memory(text, source, at) VALUES (?, ?, ?)", 3) {
            bindString(0, text)
            bindString(1, source)
            bindLong(2, at)
        }
        notifyQueries(-1980364126) { emit -> emit("memory") }
    }

    fun amendMemory(text: String, at: Long, id: Long) {
        driver.execute(1250431961, "UPDATE memory SET text = ?, at = ? WHERE id = ?", 3) {
            bindString(0, text)
            bindLong(1, at)
            bindLong(2, id)
        }
        notifyQueries(1250431961) { emit -> emit("memory") }
    }

    /** Keeps what the user asked for and what it led to, for the next memory pass. */
    fun addActivity(at: Long, said: String, picked: String?) {
        driver.execute(-1563640411, "INSERT INTO activity(at, said, picked) VALUES (?, ?, ?)", 3) {
            bindLong(0, at)
            bindString(1, said)
            bindString(2, picked)
        }
        notifyQueries(-1563640411) { emit -> emit("activity") }
    }

    fun seenPage(last_seen: Long, id: String) {
        driver.execute(-1346259815, "UPDATE page SET last_seen = ? WHERE id = ?", 2) {
            bindLong(0, last_seen)
            bindString(1, id)
        }
        notifyQueries(-1346259815) { emit -> emit("page") }
    }

    fun setPageState(state: String, id: String) {
        driver.execute(-2003711440, "UPDATE page SET state = ? WHERE id = ?", 2) {
            bindString(0, state)
            bindString(1, id)
        }
        notifyQueries(-2003711440) { emit -> emit("page") }
    }

    /** Stores whether page [id] asks for the desktop site. */
    fun setPageDesktop(desktop: Long, id: String) {
        driver.execute(null, "UPDATE page SET desktop = ? WHERE id = ?", 2) {
            bindLong(0, desktop)
            bindString(1, id)
        }
        notifyQueries(1404556152) { emit -> emit("page") }
    }

    fun scrollPage(scroll_x: Long, scroll_y: Long, id: String) {
        driver.execute(1404556151, "UPDATE page SET scroll_x = ?, scroll_y = ? WHERE id = ?", 3) {
            bindLong(0, scroll_x)
            bindLong(1, scroll_y)
            bindString(2, id)
        }
        notifyQueries(1404556151) { emit -> emit("page") }
    }

    /** Moves a page to [url]; a null title keeps the one it has. */
    fun movePage(url: String, title: String?, id: String) {
        driver.execute(-599204390, "UPDATE page SET url = ?, title = coalesce(?, title) WHERE id = ?", 3) {
            bindString(0, url)
            bindString(1, title)
            bindString(2, id)
        }
        notifyQueries(-599204390) { emit -> emit("page") }
    }

    /** The newest visits of [site], newest first. */
    fun visitsBySite(site: String, limit: Long): Query<VisitsBySite> = VisitsBySiteQuery(site, limit) { cursor ->
        VisitsBySite(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3)!!)
    }

    fun activitySince(id: Long, limit: Long): Query<Activity> = MemoryQueriesActivitySinceQuery(driver, id, limit) { cursor ->
        ActivitySinceFactory(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3))
    }

    fun deleteActivityThrough(id: Long) {
        driver.execute(-454338660, "DELETE FROM activity WHERE id <= ?", 1) {
            bindLong(0, id)
        }
        notifyQueries(-454338660) { emit -> emit("activity") }
    }

    fun used(used_at: Long, id: Long) {
        driver.execute(-295730292, "UPDATE offer SET used_at = ?, uses = uses + 1 WHERE id = ?", 2) {
            bindLong(0, used_at)
            bindLong(1, id)
        }
        notifyQueries(-295730292) { emit -> emit("offer") }
    }

    /**
     * A page that is stored again under its id replaces the old row; a null title is stored as
     * the empty string.
     */
    fun insertPage(
        id: String,
        url: String,
        title: String?,
        opener: String,
        state: String,
        desktop: Long,
        last_seen: Long,
    ) {
        driver.execute(-1501558086, "INSERT OR REPLACE INTO page(id, url, title, opener, state, desktop, last_seen) VALUES (?, ?, coalesce(?, ''), ?, ?, ?, ?)", 7) {
            bindString(0, id)
            bindString(1, url)
            bindString(2, title)
            bindString(3, opener)
            bindString(4, state)
            bindLong(5, desktop)
            bindLong(6, last_seen)
        }
        notifyQueries(-1501558086) { emit -> emit("page") }
    }

    fun suspendLive() {
        driver.execute(1715571638, "UPDATE page SET state = 'suspended' WHERE state = 'live'", 0)
        notifyQueries(1715571638) { emit -> emit("page") }
    }

    fun page(id: String): Query<Page> = PageQuery(id) { cursor ->
        page(cursor)
    }

    fun pagesLike(url: String): Query<Page> = PagesLikeQuery(url) { cursor ->
        page(cursor)
    }

    fun deletePage(id: String) {
        driver.execute(-703134548, "DELETE FROM page WHERE id = ?", 1) {
            bindString(0, id)
        }
        notifyQueries(-703134548) { emit -> emit("page") }
    }

    fun insertVisit(
        page_id: String,
        url: String,
        site: String,
        title: String,
        at: Long,
    ) {
        driver.execute(702130816, "INSERT INTO visit(page_id, url, site, title, at) VALUES (?, ?, ?, ?, ?)", 5) {
            bindString(0, page_id)
            bindString(1, url)
            bindString(2, site)
            bindString(3, title)
            bindLong(4, at)
        }
        notifyQueries(702130816) { emit -> emit("visit") }
    }

    /**
     * The newest visit of url from any page.
     */
    fun latestVisit(url: String): Query<LatestVisit> = LatestVisitQuery(url) { cursor ->
        LatestVisit(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
    }

    fun visitsLike(url: String): Query<VisitsLike> = VisitsLikeQuery(url) { cursor ->
        VisitsLike(cursor.getLong(0)!!, cursor.getString(1)!!)
    }

    /**
     * Titles the newest visit of url in the page, since a title often arrives after the visit.
     */
    fun setLatestVisitTitle(title: String, page_id: String, url: String) {
        driver.execute(-929145436, "UPDATE visit SET title = ? WHERE id = (SELECT id FROM visit WHERE page_id = ? AND url = ? ORDER BY at DESC, id DESC LIMIT 1)", 3) {
            bindString(0, title)
            bindString(1, page_id)
            bindString(2, url)
        }
        notifyQueries(-929145436) { emit -> emit("visit") }
    }

    /**
     * Gives the title to every visit of url that has none yet.
     */
    fun fillVisitTitles(title: String, url: String) {
        driver.execute(1168150065, "UPDATE visit SET title = ? WHERE url = ? AND title = ''", 2) {
            bindString(0, title)
            bindString(1, url)
        }
        notifyQueries(1168150065) { emit -> emit("visit") }
    }

    /**
     * Visits after the visit id, one row per url with its count and newest visit, oldest first.
     */
    fun visitsSince(id: Long, limit: Long): Query<VisitsSince> = VisitsSinceQuery(id, limit) { cursor ->
        VisitsSince(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!)
    }

    /**
     * The newest visits first; visits at the same time come higher id first.
     */
    fun history(limit: Long): Query<Visit> = HistoryQuery(limit) { cursor ->
        Visit(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!)
    }

    /**
     * Sites visited at least the given number of times, most visited first, at most 50.
     */
    fun repeatedSites(visits: Long): Query<RepeatedSites> = RepeatedSitesQuery(visits) { cursor ->
        RepeatedSites(cursor.getString(0)!!, cursor.getLong(1)!!)
    }

    /**
     * The most visited sites; sites tied on visits come in the order of their first visit.
     */
    fun topSites(limit: Long): Query<TopSites> = TopSitesQuery(limit) { cursor ->
        TopSites(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!)
    }

    fun insert(
        id: String,
        title: String,
        agent: String?,
        feature: String,
        input: String,
        state: String,
        started: Long,
        updated: Long,
    ) {
        driver.execute(1607452885, "INSERT INTO task(id, title, agent, feature, input, state, started, updated) VALUES (?, ?, coalesce(?, ''), ?, ?, ?, ?, ?)", 8) {
            bindString(0, id)
            bindString(1, title)
            bindString(2, agent)
            bindString(3, feature)
            bindString(4, input)
            bindString(5, state)
            bindLong(6, started)
            bindLong(7, updated)
        }
        notifyQueries(1607452885) { emit -> emit("task") }
    }

    fun deleteNeeds(task_id: String) {
        driver.execute(-1958342117, "DELETE FROM need WHERE task_id = ?", 1) {
            bindString(0, task_id)
        }
        notifyQueries(-1958342117) { emit -> emit("need") }
    }

    fun deleteTask(id: String) {
        driver.execute(-2141206969, "DELETE FROM task WHERE id = ?", 1) {
            bindString(0, id)
        }
        notifyQueries(-2141206969) { emit -> emit("task") }
    }

    /**
     * Keeps the blob of turn [turn] of a task's conversation; storing a turn again replaces it.
     */
    fun addTurn(task_id: String, turn: Long, body: String) {
        driver.execute(-1101547093, "INSERT OR REPLACE INTO task_turn(task_id, turn, body) VALUES (?, ?, ?)", 3) {
            bindString(0, task_id)
            bindLong(1, turn)
            bindString(2, body)
        }
        notifyQueries(-1101547093) { emit -> emit("task_turn") }
    }

    /** The blobs of a task's turns, oldest first. */
    fun turns(task_id: String): Query<String> = TurnsQuery(task_id) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * Journals a task's conversation: the last turn's calls, their results so far, the call in
     * flight, the words waiting and the number of turns.
     */
    fun journal(
        calls: String,
        results: String,
        running: String?,
        said: String,
        turns: Long,
        updated: Long,
        id: String,
    ) {
        driver.execute(-1210402741, "UPDATE task SET calls = ?, results = ?, running = ?, said = ?, turns = ?, updated = ? WHERE id = ?", 7) {
            bindString(0, calls)
            bindString(1, results)
            bindString(2, running)
            bindString(3, said)
            bindLong(4, turns)
            bindLong(5, updated)
            bindString(6, id)
        }
        notifyQueries(-1210402741) { emit -> emit("task") }
    }

    fun setSteps(steps: String, id: String) {
        driver.execute(-388151208, "UPDATE task SET steps = ? WHERE id = ?", 2) {
            bindString(0, steps)
            bindString(1, id)
        }
        notifyQueries(-388151208) { emit -> emit("task") }
    }

    fun addNeed(
        id: String,
        task_id: String,
        question: String,
        reply: String,
        options: String,
        tab: String?,
        ref: String?,
        target: String?,
        at: Long,
    ) {
        driver.execute(1757093374, "INSERT INTO need(id, task_id, question, reply, options, tab, ref, target, at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 9) {
            bindString(0, id)
            bindString(1, task_id)
            bindString(2, question)
            bindString(3, reply)
            bindString(4, options)
            bindString(5, tab)
            bindString(6, ref)
            bindString(7, target)
            bindLong(8, at)
        }
        notifyQueries(1757093374) { emit -> emit("need") }
    }

    /**
     * Adds the wish, or retitles and restamps the one with the same does, kind and value.
     */
    fun upsert(
        does: String,
        kind: String,
        value_: String,
        title: String,
        at: Long,
    ) {
        driver.execute(-272284974, "INSERT INTO wish(does, kind, value, title, at) VALUES (?, ?, ?, ?, ?) ON CONFLICT(does, kind, value) DO UPDATE SET title = excluded.title, at = excluded.at", 5) {
            bindString(0, does)
            bindString(1, kind)
            bindString(2, value_)
            bindString(3, title)
            bindLong(4, at)
        }
        notifyQueries(-272284974) { emit -> emit("wish") }
    }

    fun delete(id: Long) {
        driver.execute(-769347762, "DELETE FROM wish WHERE id = ?", 1) {
            bindLong(0, id)
        }
        notifyQueries(-769347762) { emit -> emit("wish") }
    }

    fun all(): Query<Wish> = Query(-871535906, arrayOf("wish"), driver, "Wishes.sq", "all", "SELECT wish.id, wish.does, wish.kind, wish.value, wish.title, wish.at FROM wish ORDER BY id") { cursor ->
        WishesAllMapper(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!)
    }

    fun get(id: Long): Query<Wish> = WishesQueriesGetQuery(driver, id) { cursor ->
        WishesAllMapper(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!)
    }

    fun delete(id: String) {
        driver.execute(1723918378, "DELETE FROM custom_page WHERE id = ?", 1) {
            bindString(0, id)
        }
        notifyQueries(1723918378) { emit -> emit("custom_page") }
    }

    /** Every process row of [kind], newest update first. */
    fun ofKind(kind: String): Query<Process> = OfKindQuery(driver, kind) { cursor ->
        OfKindProcessFactory(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4)!!, cursor.getLong(5)!!)
    }

    /** The process row with [id], if any. */
    fun process(id: String): Query<Process> = ProcessQuery(driver, id) { cursor ->
        ProcessFactory(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4)!!, cursor.getLong(5)!!)
    }

    /** A new process row; work starts as NULL. */
    fun startProcess(id: String, kind: String, told: String, created: Long, updated: Long) {
        driver.execute(748471088, "INSERT INTO process(id, kind, told, work, created, updated) VALUES (?, ?, ?, NULL, ?, ?)", 5) {
            bindString(0, id)
            bindString(1, kind)
            bindString(2, told)
            bindLong(3, created)
            bindLong(4, updated)
        }
        notifyQueries(748471088) { emit -> emit("process") }
    }

    fun setWork(work: String?, updated: Long, id: String) {
        driver.execute(-1686049843, "UPDATE process SET work = ?, updated = ? WHERE id = ?", 3) {
            bindString(0, work)
            bindLong(1, updated)
            bindString(2, id)
        }
        notifyQueries(-1686049843) { emit -> emit("process") }
    }

    fun endProcess(id: String) {
        driver.execute(1055206398, "DELETE FROM process WHERE id = ?", 1) {
            bindString(0, id)
        }
        notifyQueries(1055206398) { emit -> emit("process") }
    }

    fun setTold(told: String, updated: Long, id: String) {
        driver.execute(-1237201174, "UPDATE process SET told = ?, updated = ? WHERE id = ?", 3) {
            bindString(0, told)
            bindLong(1, updated)
            bindString(2, id)
        }
        notifyQueries(-1237201174) { emit -> emit("process") }
    }

    /**
     * Whether an item with this id is stored, deleted or not.
     */
    fun saved(id: String): Query<Boolean> = SavedQuery(id) { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * Items not in the trash, most recently used first.
     */
    fun items(): Query<Vault_item> = Query(1462022144, arrayOf("vault_item"), driver, "Vault.sq", "items", "$ITEM WHERE deleted_at IS NULL ORDER BY used DESC") { cursor ->
        vaultItem(cursor)
    }

    fun tags(): Query<Vault_tag> = Query(-2030738471, arrayOf("vault_tag"), driver, "Vault.sq", "tags", "SELECT vault_tag.item_id, vault_tag.tag FROM vault_tag") { cursor ->
        Vault_tag(cursor.getString(0)!!, cursor.getString(1)!!)
    }

    fun trashed(): Query<String> = Query(1660799511, arrayOf("vault_item"), driver, "Vault.sq", "trashed", "SELECT id FROM vault_item WHERE deleted_at IS NOT NULL ORDER BY deleted_at DESC") { cursor ->
        cursor.getString(0)!!
    }

    fun deletedBefore(deleted_at: Long): Query<String> = DeletedBeforeQuery(deleted_at) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * The change is stamped with the time of the insert.
     */
    fun addPending(item_id: String, sealed_key: ByteArray, payload: ByteArray) {
        driver.execute(1981432182, "INSERT INTO vault_pending(item_id, sealed_key, payload, at) VALUES (?, ?, ?, CAST(strftime('%s', 'now') AS INTEGER) * 1000)", 3) {
            bindString(0, item_id)
            bindBytes(1, sealed_key)
            bindBytes(2, payload)
        }
        notifyQueries(1981432182) { emit -> emit("vault_pending") }
    }

    fun setSecrets(
        payload: ByteArray,
        password_tag: String?,
        totp_tag: String?,
        password_since: Long?,
        id: String,
    ) {
        driver.execute(1404661953, "UPDATE vault_item SET payload = ?, password_tag = ?, totp_tag = ?, password_since = ? WHERE id = ?", 5) {
            bindBytes(0, payload)
            bindString(1, password_tag)
            bindString(2, totp_tag)
            bindLong(3, password_since)
            bindString(4, id)
        }
        notifyQueries(1404661953) { emit -> emit("vault_item") }
    }

    fun verify(item_id: String, site: String) {
        driver.execute(-1563244487, "UPDATE vault_site SET verified = 1 WHERE item_id = ? AND site = ?", 2) {
            bindString(0, item_id)
            bindString(1, site)
        }
        notifyQueries(-1563244487) { emit -> emit("vault_site") }
    }

    fun updateItem(
        title: String,
        username: String,
        hint: String,
        group_name: String?,
        fields: String,
        holds: String,
        password_tag: String?,
        totp_tag: String?,
        password_since: Long?,
        payload: ByteArray,
        updated: Long,
        id: String,
    ) {
        driver.execute(459537212, "UPDATE vault_item SET title = ?, username = ?, hint = ?, group_name = ?, fields = ?, holds = ?, password_tag = ?, totp_tag = ?, password_since = ?, payload = ?, updated = ? WHERE id = ?", 12) {
            bindString(0, title)
            bindString(1, username)
            bindString(2, hint)
            bindString(3, group_name)
            bindString(4, fields)
            bindString(5, holds)
            bindString(6, password_tag)
            bindString(7, totp_tag)
            bindLong(8, password_since)
            bindBytes(9, payload)
            bindLong(10, updated)
            bindString(11, id)
        }
        notifyQueries(459537212) { emit -> emit("vault_item") }
    }

    fun setUsed(used: Long, id: String) {
        driver.execute(417780607, "UPDATE vault_item SET used = ? WHERE id = ?", 2) {
            bindLong(0, used)
            bindString(1, id)
        }
        notifyQueries(417780607) { emit -> emit("vault_item") }
    }

    fun setGroup(group_name: String?, updated: Long, id: String) {
        driver.execute(53348093, "UPDATE vault_item SET group_name = ?, updated = ? WHERE id = ?", 3) {
            bindString(0, group_name)
            bindLong(1, updated)
            bindString(2, id)
        }
        notifyQueries(53348093) { emit -> emit("vault_item") }
    }

    /**
     * A null username is stored as the empty string.
     */
    fun setUsername(username: String?, id: String) {
        driver.execute(-616841320, "UPDATE vault_item SET username = coalesce(?, '') WHERE id = ?", 2) {
            bindString(0, username)
            bindString(1, id)
        }
        notifyQueries(-616841320) { emit -> emit("vault_item") }
    }

    fun insertItem(
        id: String,
        kind: String,
        title: String,
        username: String,
        hint: String,
        group_name: String?,
        service: String?,
        fields: String,
        holds: String,
        parts: String,
        sign_in_with: String?,
        password_tag: String?,
        totp_tag: String?,
        password_since: Long?,
        sealed_key: ByteArray,
        payload: ByteArray,
        created: Long,
        updated: Long,
        used: Long,
        deleted_at: Long?,
    ) {
        driver.execute(1721634092, "INSERT INTO vault_item(id, kind, title, username, hint, group_name, service, fields, holds, parts, sign_in_with, password_tag, totp_tag, password_since, sealed_key, payload, created, updated, used, deleted_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 20) {
            bindString(0, id)
            bindString(1, kind)
            bindString(2, title)
            bindString(3, username)
            bindString(4, hint)
            bindString(5, group_name)
            bindString(6, service)
            bindString(7, fields)
            bindString(8, holds)
            bindString(9, parts)
            bindString(10, sign_in_with)
            bindString(11, password_tag)
            bindString(12, totp_tag)
            bindLong(13, password_since)
            bindBytes(14, sealed_key)
            bindBytes(15, payload)
            bindLong(16, created)
            bindLong(17, updated)
            bindLong(18, used)
            bindLong(19, deleted_at)
        }
        notifyQueries(1721634092) { emit -> emit("vault_item") }
    }

    fun deleteItem(id: String) {
        driver.execute(-1774909666, "DELETE FROM vault_item WHERE id = ?", 1) {
            bindString(0, id)
        }
        notifyQueries(-1774909666) { emit -> emit("vault_item") }
    }

    /**
     * Holds its bind arguments as fields, so every re-run after a notification on search_doc uses the
     * same source and ref.
     */
    inner class DocQuery<out T : Any>(
        public val source: String,
        public val ref: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers only on search_doc, so writes that emit other table names never trigger a
         * re-run.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_doc", listener = listener)
        }

        /**
         * source and ref are unique together, so at most one row comes back.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1252830826, """
            |SELECT search_doc.id, search_doc.source, search_doc.ref, search_doc.url, search_doc.title, search_doc.meta, search_doc.lead, search_doc.at, search_doc.weight
            |FROM search_doc
            |WHERE source = ? AND ref = ?
            """.trimMargin(), mapper, 2) {
            bindString(0, source)
            bindString(1, ref)
        }

        override fun toString(): String = "index.sq:doc"
    }

    /**
     * Full-text search over search_text joined back to search_doc, giving each hit's document and
     * its indexed words.
     */
    inner class MatchQuery<out T : Any>(
        public val search_text: String,
        mapper: (cursor: SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens on both tables, since either a changed index entry or a changed document can
         * change the result.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_text", "search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_text", "search_doc", listener = listener)
        }

        /**
         * Every matching document comes back, in no set order; the caller ranks them.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(802232367, """
            |$HIT
            |WHERE search_text MATCH ?
            """.trimMargin(), mapper, 1) {
            bindString(0, fts4(search_text))
        }

        override fun toString(): String = "index.sq:match"
    }

    /**
     * Like MatchQuery, limited to documents of the given sources.
     */
    inner class MatchInQuery<out T : Any>(
        public val search_text: String,
        public val source: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_text", "search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_text", "search_doc", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val sourceIndexes = createArguments(count = source.size)
            return driver.executeQuery(null, """
                |$HIT
                |WHERE search_text MATCH ? AND search_doc.source IN $sourceIndexes
                """.trimMargin(), mapper, 1 + source.size) {
                bindString(0, fts4(search_text))
                source.forEachIndexed { index, source_ -> bindString(index + 1, source_) }
            }
        }

        override fun toString(): String = "index.sq:matchIn"
    }

    inner class MatchInWithinQuery<out T : Any>(
        public val search_text: String,
        public val source: Collection<String>,
        public val from: Long,
        public val until: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_text", "search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_text", "search_doc", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val sourceIndexes = createArguments(count = source.size)
            return driver.executeQuery(null, """
                |$HIT
                |WHERE search_text MATCH ? AND search_doc.source IN $sourceIndexes AND search_doc.at >= ? AND search_doc.at < ?
                """.trimMargin(), mapper, 3 + source.size) {
                bindString(0, fts4(search_text))
                source.forEachIndexed { index, source_ -> bindString(index + 1, source_) }
                bindLong(source.size + 1, from)
                bindLong(source.size + 2, until)
            }
        }

        override fun toString(): String = "index.sq:matchInWithin"
    }

    inner class RecentQuery<out T : Any>(
        public val source: Collection<String>,
        public val value_: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_doc", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val sourceIndexes = createArguments(count = source.size)
            return driver.executeQuery(null, "$DOC WHERE source IN $sourceIndexes ORDER BY at DESC LIMIT ?", mapper, 1 + source.size) {
                source.forEachIndexed { index, source_ -> bindString(index, source_) }
                bindLong(source.size, value_)
            }
        }

        override fun toString(): String = "index.sq:recent"
    }

    inner class RecentWithinQuery<out T : Any>(
        public val source: Collection<String>,
        public val from: Long,
        public val until: Long,
        public val value_: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_doc", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val sourceIndexes = createArguments(count = source.size)
            return driver.executeQuery(null, "$DOC WHERE source IN $sourceIndexes AND at >= ? AND at < ? ORDER BY at DESC LIMIT ?", mapper, 3 + source.size) {
                source.forEachIndexed { index, source_ -> bindString(index, source_) }
                bindLong(source.size, from)
                bindLong(source.size + 1, until)
                bindLong(source.size + 2, value_)
            }
        }

        override fun toString(): String = "index.sq:recentWithin"
    }

    inner class SiteWeightsQuery<out T : Any>(
        public val lead: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_doc", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val leadIndexes = createArguments(count = lead.size)
            return driver.executeQuery(null, "SELECT lead, sum(weight) AS total FROM search_doc WHERE lead IN $leadIndexes GROUP BY lead", mapper, lead.size) {
                lead.forEachIndexed { index, lead_ -> bindString(index, lead_) }
            }
        }

        override fun toString(): String = "index.sq:siteWeights"
    }

    inner class TasksInQuery<out T : Any>(
        public val state: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("task", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("task", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val stateIndexes = createArguments(count = state.size)
            return driver.executeQuery(null, "$TASK WHERE state IN $stateIndexes ORDER BY started", mapper, state.size) {
                state.forEachIndexed { index, state_ -> bindString(index, state_) }
            }
        }

        override fun toString(): String = "Tasks.sq:tasksIn"
    }


    inner class IdsQuery<out T : Any>(
        public val source: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("search_doc", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("search_doc", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(354042968, "SELECT id FROM search_doc WHERE source = ?", mapper, 1) {
            bindString(0, source)
            }

        override fun toString(): String = "Index.sq:ids"
    }

    inner class GetQuery<out T : Any>(
        public val key: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("setting", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("setting", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1971183685, "SELECT value FROM setting WHERE key = ?", mapper, 1) {
            bindString(0, key)
            }

        override fun toString(): String = "Settings.sq:get"
    }

    inner class GrantKeyQuery<out T : Any>(
        public val grant_id: String,
        public val item_id: String,
        public val pending_id: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("vault_grant_key", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("vault_grant_key", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1240805533, "SELECT wrapped FROM vault_grant_key WHERE grant_id = ? AND item_id = ? AND pending_id = ?", mapper, 3) {
            bindString(0, grant_id)
            bindString(1, item_id)
            bindLong(2, pending_id)
            }

        override fun toString(): String = "Vault.sq:grantKey"
    }

    inner class GrantsOfQuery<out T : Any>(
        public val owner: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("vault_grant", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("vault_grant", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1240767794, "SELECT vault_grant.id, vault_grant.owner, vault_grant.created FROM vault_grant WHERE owner = ? ORDER BY created", mapper, 1) {
            bindString(0, owner)
            }

        override fun toString(): String = "Vault.sq:grantsOf"
    }

    inner class ItemQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("vault_item", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("vault_item", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-2031047981, "$ITEM WHERE id = ?", mapper, 1) {
            bindString(0, id)
            }

        override fun toString(): String = "Vault.sq:item"
    }

    inner class SavedQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("vault_item", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("vault_item", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1470707399, "SELECT count(*) > 0 FROM vault_item WHERE id = ?", mapper, 1) {
            bindString(0, id)
            }

        override fun toString(): String = "Vault.sq:saved"
    }

    inner class DeletedBeforeQuery<out T : Any>(
        public val deleted_at: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("vault_item", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("vault_item", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(64728376, "SELECT id FROM vault_item WHERE deleted_at < ?", mapper, 1) {
            bindLong(0, deleted_at)
            }

        override fun toString(): String = "Vault.sq:deletedBefore"
    }

    inner class PendingQuery<out T : Any>(
        public val item_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("vault_pending", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("vault_pending", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(2045133271, "SELECT vault_pending.id, vault_pending.item_id, vault_pending.sealed_key, vault_pending.payload, vault_pending.at FROM vault_pending WHERE item_id = ? ORDER BY id", mapper, 1) {
            bindString(0, item_id)
            }

        override fun toString(): String = "Vault.sq:pending"
    }

    inner class NeedQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("need", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("need", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-141204046, "$NEED WHERE id = ?", mapper, 1) {
            bindString(0, id)
            }

        override fun toString(): String = "Tasks.sq:need"
    }

    inner class OpenNeedsQuery<out T : Any>(
        public val task_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("need", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("need", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(658294487, "$NEED WHERE task_id = ? AND answer IS NULL ORDER BY at", mapper, 1) {
            bindString(0, task_id)
            }

        override fun toString(): String = "Tasks.sq:openNeeds"
    }

    inner class TurnsQuery<out T : Any>(
        public val task_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("task_turn", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("task_turn", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1646436213, "SELECT body FROM task_turn WHERE task_id = ? ORDER BY turn", mapper, 1) {
            bindString(0, task_id)
            }

        override fun toString(): String = "Tasks.sq:turns"
    }

    inner class VisitsBySiteQuery<out T : Any>(
        public val site: String,
        public val limit: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1776118016, "SELECT site, url, title, at FROM visit WHERE site = ? ORDER BY at DESC LIMIT ?", mapper, 2) {
            bindString(0, site)
            bindLong(1, limit)
            }

        override fun toString(): String = "Pages.sq:visitsBySite"
    }

    inner class TaskQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("task", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("task", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-141028703, "$TASK WHERE id = ?", mapper, 1) {
            bindString(0, id)
            }

        override fun toString(): String = "Tasks.sq:task"
    }

    inner class OfferByTargetQuery<out T : Any>(
        public val target: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("offer", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("offer", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-337596331, "SELECT offer.id, offer.target, offer.title, offer.icon, offer.action, offer.aliases, offer.origin, offer.at, offer.used_at, offer.uses FROM offer WHERE target = ?", mapper, 1) {
            bindString(0, target)
            }

        override fun toString(): String = "Memory.sq:offerByTarget"
    }

    inner class VerdictQuery<out T : Any>(
        public val site: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("verdict", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("verdict", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1902619659, "SELECT verdict, reason FROM verdict WHERE site = ?", mapper, 1) {
            bindString(0, site)
            }

        override fun toString(): String = "Security.sq:verdict"
    }

    inner class LastVisitOfQuery<out T : Any>(
        public val page_id: String,
        public val url: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1130134150, "SELECT id, site, at FROM visit WHERE page_id = ? AND url = ? ORDER BY at DESC, id DESC LIMIT 1", mapper, 2) {
            bindString(0, page_id)
            bindString(1, url)
            }

        override fun toString(): String = "Pages.sq:lastVisitOf"
    }

    inner class PageQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("page", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("page", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1994842655, "$PAGE WHERE id = ?", mapper, 1) {
            bindString(0, id)
            }

        override fun toString(): String = "Pages.sq:page"
    }

    inner class PagesLikeQuery<out T : Any>(
        public val url: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("page", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("page", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1098652009, "$PAGE WHERE url LIKE ?", mapper, 1) {
            bindString(0, url)
            }

        override fun toString(): String = "Pages.sq:pagesLike"
    }

    inner class LatestVisitQuery<out T : Any>(
        public val url: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1240968818, "SELECT site, title, at FROM visit WHERE url = ? ORDER BY at DESC, id DESC LIMIT 1", mapper, 1) {
            bindString(0, url)
            }

        override fun toString(): String = "Pages.sq:latestVisit"
    }

    inner class VisitsLikeQuery<out T : Any>(
        public val url: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-2657775, "SELECT id, url FROM visit WHERE url LIKE ?", mapper, 1) {
            bindString(0, url)
            }

        override fun toString(): String = "Pages.sq:visitsLike"
    }

    inner class VisitsSinceQuery<out T : Any>(
        public val id: Long,
        public val `limit`: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-75923456, "SELECT url, site, title, count(*) AS visits, max(at) AS last, max(id) AS last_id FROM visit WHERE id > ? GROUP BY url ORDER BY last_id LIMIT ?", mapper, 2) {
            bindLong(0, id)
            bindLong(1, `limit`)
            }

        override fun toString(): String = "Pages.sq:visitsSince"
    }

    inner class RepeatedSitesQuery<out T : Any>(
        public val visits: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1010329957, "SELECT site, count(*) AS visits FROM visit GROUP BY site HAVING count(*) >= ? ORDER BY visits DESC LIMIT 50", mapper, 1) {
                bindLong(0, visits)
            }

        override fun toString(): String = "Pages.sq:repeatedSites"
    }

    inner class TopSitesQuery<out T : Any>(
        public val limit: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1144639268, "SELECT site, count(*) AS visits, min(id) AS earliest FROM visit GROUP BY site ORDER BY visits DESC, earliest ASC LIMIT ?", mapper, 1) {
                bindLong(0, limit)
            }

        override fun toString(): String = "Pages.sq:topSites"
    }

    inner class HistoryQuery<out T : Any>(
        public val `limit`: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("visit", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("visit", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1411029383, "SELECT visit.id, visit.page_id, visit.url, visit.site, visit.title, visit.at FROM visit ORDER BY at DESC, id DESC LIMIT ?", mapper, 1) {
            bindLong(0, `limit`)
            }

        override fun toString(): String = "Pages.sq:history"
    }

    private fun searchDoc(cursor: SqlCursor) = Search_doc(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3), cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getLong(7)!!,
        cursor.getLong(8)!!)

    private fun <T : Any> hit(cursor: SqlCursor, mapper: (Long, String, String, String?, String, String, String, Long, Long, String?) -> T) =
        mapper(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4)!!,
            cursor.getString(5)!!, cursor.getString(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getString(9))

    private fun vaultItem(cursor: SqlCursor) = Vault_item(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getString(7)!!,
        cursor.getString(8)!!, cursor.getString(9)!!, cursor.getString(10), cursor.getString(11), cursor.getString(12),
        cursor.getLong(13), cursor.getBytes(14)!!, cursor.getBytes(15)!!, cursor.getLong(16)!!, cursor.getLong(17)!!,
        cursor.getLong(18)!!, cursor.getLong(19))

    private fun need(cursor: SqlCursor) = Need(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getString(7),
        cursor.getString(8), cursor.getLong(9)!!)

    private fun task(cursor: SqlCursor) = Task(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7)!!,
        cursor.getString(8), cursor.getString(9)!!, cursor.getLong(10)!!, cursor.getString(11)!!, cursor.getLong(12)!!,
        cursor.getString(13), cursor.getString(14)!!, cursor.getLong(15)!!, cursor.getString(16), cursor.getLong(17)!!,
        cursor.getLong(18)!!)

    private fun page(cursor: SqlCursor) = Page(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
        cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!,
        cursor.getLong(8)!!)

    private fun offer(cursor: SqlCursor, factory: (Long, String, String, String, String, String, String, Long, Long, Long) -> Offer) =
        factory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!,
            cursor.getString(5)!!, cursor.getString(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getLong(9)!!)

    private companion object {
        /**
         * The search text is an FTS4 table, where a prefix sits inside the quotes: the FTS5 form
         * "foo"* "bar"* becomes "foo*" "bar*".
         */
        fun fts4(match: String) = match.replace("\"*", "*\"")

        /** The select list of the search hits: the document's columns, then its indexed words. */
        const val HIT = "SELECT search_doc.id, search_doc.source, search_doc.ref, search_doc.url, search_doc.title, search_doc.meta, search_doc.lead, search_doc.at, search_doc.weight, search_text.words FROM search_text JOIN search_doc ON search_doc.id = search_text.docid"
        const val DOC = "SELECT search_doc.id, search_doc.source, search_doc.ref, search_doc.url, search_doc.title, search_doc.meta, search_doc.lead, search_doc.at, search_doc.weight FROM search_doc"
        const val ITEM = "SELECT vault_item.id, vault_item.kind, vault_item.title, vault_item.username, vault_item.hint, vault_item.group_name, vault_item.service, vault_item.fields, vault_item.holds, vault_item.parts, vault_item.sign_in_with, vault_item.password_tag, vault_item.totp_tag, vault_item.password_since, vault_item.sealed_key, vault_item.payload, vault_item.created, vault_item.updated, vault_item.used, vault_item.deleted_at FROM vault_item"
        const val NEED = "SELECT need.id, need.task_id, need.question, need.reply, need.options, need.tab, need.ref, need.target, need.answer, need.at FROM need"
        const val TASK = "SELECT task.id, task.title, task.agent, task.feature, task.input, task.state, task.calls, task.results, task.running, task.tabs, task.turns, task.said, task.base, task.summary, task.steps, task.run_started, task.follow_up, task.started, task.updated FROM task"
        const val PAGE = "SELECT page.id, page.url, page.title, page.opener, page.state, page.scroll_x, page.scroll_y, page.desktop, page.last_seen FROM page"
    }
}
