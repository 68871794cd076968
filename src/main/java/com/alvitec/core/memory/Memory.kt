/*
 * The store of what the app remembers about its user and of the quick-launch offers. It keeps
 * both lists loaded in flows for the sheet and the memory pass, writes through the memory
 * queries, and records what the user asked for as activity for the next pass. An offer is keyed
 * by its action's target, so putting an offer for a target that has one replaces it.
 */
package com.alvitec.core.memory

import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.IndexQueries
import com.alvitec.core.request.Action
import com.alvitec.core.request.Recall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import com.alvitec.core.db.Memory as Remembered

/** Memories and offers, as stored and as shown. */
class Memory(
    val db: AlviTecDb,
    private val now: () -> Long = System::currentTimeMillis,
) : Recall {
    /** The memory queries. */
    val q: IndexQueries get() = db.memoryQueries

    private val memoryList = MutableStateFlow(q.memories().executeAsList())

    /** The memories, oldest first. */
    val memories: StateFlow<List<Remembered>> = memoryList

    /** The offers as last loaded; writers that go around this store load them again into it. */
    val offerList = MutableStateFlow(loadOffers())

    /** The offers, oldest first. */
    val offers: StateFlow<List<StoredOffer>> get() = offerList

    /** Reads the offers from the database; an offer whose action no longer reads is left out. */
    fun loadOffers(): List<StoredOffer> = q.offers().executeAsList().mapNotNull { row ->
        val action = runCatching { WireJson.decodeFromString(Action.serializer(), row.action) }.getOrNull()
            ?: return@mapNotNull null
        StoredOffer(
            row.id,
            row.title,
            row.icon,
            action,
            runCatching { WireJson.decodeFromString(strings, row.aliases) }.getOrDefault(emptyList()),
            Origin.entries.firstOrNull { it.name.equals(row.origin, ignoreCase = true) } ?: Origin.Model,
            row.uses.toInt(),
        )
    }

    /** Adds a memory of [text], told by [source]. */
    fun remember(text: String, source: String) {
        q.addMemory(text.trim(), source, now())
        memoryList.value = q.memories().executeAsList()
    }

    /** Replaces the text of memory [id]. */
    fun amend(id: Long, text: String) {
        q.amendMemory(text.trim(), now(), id)
        memoryList.value = q.memories().executeAsList()
    }

    /** Forgets memory [id]. */
    fun forget(id: Long) {
        q.forgetMemory(id)
        memoryList.value = q.memories().executeAsList()
    }

    /**
     * Whether [action] can be an offer: its kind's field is filled, and none of its fields is
     * longer than 4000 characters.
     */
    fun fits(action: Action): Boolean =
        action.target != null && listOfNotNull(action.url, action.query, action.command).all { it.length <= 4_000 }

    /**
     * Stores an offer of [action] under [title]. It replaces the offer [id] when given, and any
     * offer that leads to the same target; an action that doesn't fit is dropped.
     */
    fun putOffer(title: String, icon: String, action: Action, aliases: List<String>, origin: Origin, id: Long?) {
        val target = action.target ?: return
        if (!fits(action)) return
        db.transaction {
            id?.let { q.removeOffer(it) }
            q.offerByTarget(target).executeAsList().forEach { q.removeOffer(it.id) }
            addOffer(title, action, origin, icon, aliases)
        }
        offerList.value = loadOffers()
    }

    /**
     * Adds an offer of [action] under [title], without loading the offers again; the caller does
     * that once its batch is written.
     */
    fun addOffer(title: String, action: Action, origin: Origin, icon: String = "public", aliases: List<String> = emptyList()) {
        val target = action.target ?: return
        q.addOffer(
            target,
            title.trim().take(200),
            icon.take(60),
            WireJson.encodeToString(Action.serializer(), action),
            WireJson.encodeToString(strings, aliases.map { it.trim().take(200) }.filter { it.isNotEmpty() }),
            origin.name.lowercase(),
            now(),
        )
    }

    /** Records that the typed [said] led to [picked], for the next memory pass. */
    override fun record(said: String, picked: String) {
        if (said.isBlank()) return
        q.addActivity(now(), said.trim(), picked)
    }

    private companion object {
        val strings = ListSerializer(String.serializer())
    }
}
