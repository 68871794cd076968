/*
 * Keeps user feedback and crash reports in the outbox table and posts them to the backend. body()
 * gives each report a fresh client id, app and device details and the current time. store() saves
 * the serialized JSON under that id and, when the QA timeline is on, also records a short summary
 * there. crash() stores right away; words() stores on the IO dispatcher, then calls flush() and
 * reads the outbox again to see whether its own record went out. flush() runs under a mutex and
 * deletes each pending record the server accepts.
 */
package com.alvitec.core.system

import com.alvitec.core.backend.Backend
import com.alvitec.core.db.AlviTecDb

import io.ktor.http.HttpMethod

import java.util.concurrent.CancellationException

import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Обратная связь пользователя. Очередь — таблица `outbox`: пишем сразу, пытаемся послать сразу
 * после, следующая отправка не даст пропасть.
 */
class Feedback(
    val db: AlviTecDb,
    private val backend: Backend,
    private val app: AppInfo,
) {
    private val clock: Clock = Clock.System
    /**
     * Held for the whole of flush(), so two concurrent callers never post the same pending records
     * at once.
     */
    private val sending = Mutex()
    /**
     * Client ids that got a 4xx other than 401, 408 or 429; words() checks this set to report
     * Refused.
     */
    val refused = mutableSetOf<String>()

    /** Сквозной id — он же client_id: одна запись = один пост, по нему дедуп. */
    @OptIn(ExperimentalUuidApi::class)
    internal fun body(kind: String, place: String) = FeedbackBody(
        clientId = Uuid.random().toString(),
        kind = kind,
        text = null,
        crash = null,
        appVersion = app.version,
        versionCode = app.versionCode,
        phone = app.deviceModel,
        android = app.androidVersion,
        place = place,
        at = clock.now().toString(),
        screenshot = null,
    )

    private fun store(body: FeedbackBody, immediate: Boolean) {
        // The row is keyed by clientId, and flush() later posts this exact JSON.
        db.outboxQueries.insert(body.clientId, feedbackJson.encodeToString(FeedbackBody.serializer(), body))
        // Free-text feedback appears on the timeline as "feedback"; other kinds keep their own
        // name.
        val name = if (body.kind == "words") "feedback" else body.kind
        val timeline = Qa.timeline
        if (timeline.on) {
            timeline.record(name, buildJsonObject {
                put("clientId", body.clientId)
                put("kind", body.kind)
                put("place", body.place)
                // The timeline gets only a 300-char prefix of the text and, for words, whether a
                // screenshot exists, never the image itself.
                body.text?.let { put("text", it.take(300)) }
                if (body.kind == "words") put("screenshot", JsonPrimitive(body.screenshot != null))
                body.crash?.let { put("class", it.className) }
            }, immediate)
        }
    }

    /**
     * Падение: класс исключения и кадры стека, сведённые к строкам `at ...` и `Caused by: <класс>`.
     */
    fun crash(place: String, e: Throwable) = store(body("crash", place).copy(
        crash = CrashReport(
            className = (e::class.qualifiedName ?: "unknown").take(300),
            frames = e.stackTraceToString()
                .lineSequence()
                .toList()
                .mapNotNull { line ->
                    val l = line.trim()
                    when {
                        // Frames keep only the location, so "at a.B.c(B.kt:10)" becomes
                        // "a.B.c(B.kt:10)"; the header line with the message and "... N more"
                        // lines map to null and are dropped.
                        l.startsWith("at ") -> l.removePrefix("at ")
                        // Cause lines lose their message: "Caused by: java.io.IOException: disk
                        // full" becomes "Caused by: java.io.IOException".
                        l.startsWith("Caused by: ") ->
                            "Caused by: " + l.removePrefix("Caused by: ").substringBefore(':').trim()
                        else -> null
                    }
                }
                .take(200)
                .map { it.take(500) },
        ),
    ), immediate = true)

    /**
     * Скриншот кодируем здесь, один раз: повторная отправка шлёт сохранённое тело байт в байт —
     * иначе каждая неудачная отправка перекодировала бы картинку.
     */
    suspend fun words(text: String, place: String, screenshot: ByteArray?, onStored: () -> Unit): Delivery {
        val body = body("words", place).copy(
            text = text.take(8000),
            screenshot = screenshot?.let { Base64.encode(it) },
        )
        // The record is saved before onStored and flush, so it stays in the outbox even if sending
        // fails or the coroutine is cancelled later.
        withContext(Dispatchers.IO) { store(body, immediate = false) }
        onStored()
        flush()
        val delivered = withContext(Dispatchers.IO) {
            // Sent means flush removed this id from pending; a refusal or a stopped pass leaves it
            // pending.
            db.outboxQueries.pending().executeAsList().none { it.client_id == body.clientId }
        }
        return when {
            delivered -> Delivery.Sent
            body.clientId in refused -> Delivery.Refused
            else -> Delivery.Waiting
        }
    }

    /** Отправляет всё из `outbox` по очереди; одновременно идёт только одна отправка. */
    suspend fun flush() {
        sending.withLock {
            // Without a credential nothing is posted; all records wait for a later flush.
            if (backend.credential.value == null) return
            for (rec in withContext(Dispatchers.IO) { db.outboxQueries.pending().executeAsList() }) {
                // A network error ends the pass, so this record and later ones stay pending;
                // cancellation is rethrown and still stops the coroutine.
                val status = try {
                    backend.exchange(HttpMethod.Post, "/api/feedback", rec.body) { it.status }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    return
                }
                when (status.value) {
                    in 200..299 -> withContext(Dispatchers.IO) {
                        db.outboxQueries.sent(rec.client_id)
                    }
                    // Auth, timeout, rate-limit and 5xx answers end the pass, so records are
                    // retried later in the same order.
                    401, 408, 429 -> return
                    // остальные 4xx не лечатся повтором
                    in 400..499 -> refused += rec.client_id
                    else -> return
                }
            }
        }
    }
}
