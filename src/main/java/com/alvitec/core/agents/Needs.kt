/*
 * The questions that running tasks wait on. A tool asks with pick, which stores a need row and
 * suspends until the user answers; the task sheet, the notification actions and the shell answer
 * through done, choose, reply and answer. The first answer of a need is final, and answers tells
 * the waiting tools which needs were answered.
 */
package com.alvitec.core.agents

import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.IndexQueries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

/** The needs of the tasks, stored in the need table. */
class Needs(
    val q: IndexQueries,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val answered = MutableStateFlow<Set<String>>(emptySet())

    /** The ids of the needs answered since the app started. */
    val answers: StateFlow<Set<String>> = answered

    /** The task's oldest open need, or null when it waits on nothing. */
    fun open(task: String): Need? = q.openNeeds(task).executeAsList().firstOrNull()?.let { row ->
        Need(
            id = row.id,
            task = row.task_id,
            title = row.question.substringBefore('\n'),
            question = row.question,
            // A reply kind the app doesn't know is answered in free text.
            reply = Reply.entries.firstOrNull { it.name.lowercase() == row.reply } ?: Reply.Free,
            options = runCatching { WireJson.decodeFromString(strings, row.options) }.getOrDefault(emptyList()),
            tab = row.tab,
            ref = row.ref,
        )
    }

    /**
     * Stores [value] as the answer of need [id]: a string as its text, anything else as its JSON.
     * A need that was answered already keeps its first answer.
     */
    fun answer(id: String, value: JsonElement) {
        val text = if (value is JsonPrimitive && value.isString) value.content else value.toString()
        q.answerNeed(text, id)
        answered.value = answered.value + id
    }

    /** Answers need [id] with the user's typed [text], such as a code. */
    fun reply(id: String, text: String) = answer(id, JsonPrimitive(text))

    /** Answers need [id] with the [option] the user chose. */
    fun choose(id: String, option: String) = answer(id, JsonPrimitive(option))

    /** Answers a need that only asked the user to do something: "done". */
    fun done(id: String) = answer(id, JsonPrimitive("done"))

    /**
     * Asks the user [question] for the task that [scope] runs, offering [options], and waits for
     * the answer; the chosen option, or the user's words, comes back.
     */
    suspend fun pick(scope: ToolScope, question: String, options: List<String>): String? {
        val id = UUID.randomUUID().toString()
        q.addNeed(
            id, scope.owner, question, Reply.Choice.name.lowercase(), WireJson.encodeToString(strings, options),
            scope.tabs.firstOrNull(), null, null, now(),
        )
        // The emitted set only signals that the answer arrived; the answer is read from its row.
        answers.first { id in it }
        return q.need(id).executeAsOne().answer
    }

    private companion object {
        val strings = ListSerializer(String.serializer())
    }
}
