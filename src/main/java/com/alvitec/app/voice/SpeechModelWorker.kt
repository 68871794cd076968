/*
 * Downloads the speech model in the background: each pinned part is fetched from the model base
 * into a staging file (resuming what is already there), checked against its sha256 pin, and
 * renamed into the model folder; a ".verified" marker is written once every part has passed. The
 * base comes from the "speech-model" preferences, so a run can point it at this machine.
 */
package com.alvitec.app.voice

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches and verifies the speech model's parts; a failed part is retried later. */
class SpeechModelWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = downloadSpeechModel(this)

    /**
     * Appends the rest of [part] to [staging], reporting the part's bytes so far to [progress]
     * about once a MiB. Example: with 200 bytes staged it asks for "bytes=200-".
     */
    suspend fun fetch(part: SpeechModel.Part, staging: File, progress: suspend (Long) -> Unit) {
        val base = applicationContext.getSharedPreferences("speech-model", Context.MODE_PRIVATE)
            .getString("base", BASE)!!.trimEnd('/')
        val staged = if (staging.isFile) staging.length() else 0L
        // A fully staged part needs no request; the caller's hash check decides what happens next.
        if (staged >= part.size) {
            progress(staged)
            return
        }
        val connection = withContext(Dispatchers.IO) { URL("$base/${part.name}").openConnection() } as HttpURLConnection
        try {
            if (staged > 0) connection.setRequestProperty("Range", "bytes=$staged-")
            val code = withContext(Dispatchers.IO) { connection.responseCode }
            if (code !in 200..299) throw IOException("${part.name}: HTTP $code")
            // A server that ignores the range sends the whole part, so the staging file starts over.
            val append = staged > 0 && code == 206
            var fetched = if (append) staged else 0L
            var reported = fetched
            connection.inputStream.use { input ->
                FileOutputStream(staging, append).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val n = withContext(Dispatchers.IO) { input.read(buffer) }
                        if (n < 0) break
                        withContext(Dispatchers.IO) { output.write(buffer, 0, n) }
                        fetched += n
                        if (fetched - reported >= 1_048_576) {
                            reported = fetched
                            progress(fetched)
                        }
                    }
                }
            }
            progress(fetched)
        } finally {
            connection.disconnect()
        }
    }

    /** The file's sha256 as lowercase hex, as the pins in [SpeechModel.parts] are written. */
    suspend fun sha256(file: File): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /** Where the parts are served unless the "base" preference says otherwise. */
        const val BASE = "https://models.example/parakeet-unified-en-0.6b-int8"
    }
}

private suspend fun downloadSpeechModel(worker: com.alvitec.app.voice.SpeechModelWorker): androidx.work.ListenableWorker.Result =
    try {
        val dir = SpeechModel.dir(worker.applicationContext).apply { mkdirs() }
        var done = 0L
        for (part in com.alvitec.app.voice.SpeechModel.parts) {
            val dest = java.io.File(dir, part.name)
            // A part already on disk with the expected length is skipped and is not hashed again.
            if (!dest.isFile || dest.length() != part.size) {
                val staging = java.io.File(dir, "${part.name}.part")
                // Bytes already in the staging file count as fetched. For example, a 500-byte part
                // with 200 staged needs 300.
                val needed = part.size - (if (staging.isFile) staging.length() else 0L)
                // Keeps 200 MiB free beyond what the part still needs.
                if (dir.usableSpace < needed + 209715200L) {
                    throw java.io.IOException("not enough free space for ${part.name}")
                }
                // Progress is the full size of earlier parts plus the bytes fetched so far for
                // this one.
                worker.fetch(part, staging) { fetched ->
                    worker.setProgress(workDataOf("done" to done + fetched))
                }
                if (worker.sha256(staging) != part.sha256) {
                    staging.delete()
                    throw java.io.IOException("${part.name} failed its hash check")
                }
                // check throws IllegalStateException, not IOException, so a failed rename is not
                // turned into a retry.
                check(staging.renameTo(dest))
            }
            // Skipped parts also add their full size, which keeps progress offsets correct.
            done += part.size
        }
        // The marker is written only after every part has passed.
        java.io.File(dir, ".verified").writeText("parakeet-unified-en-0.6b-int8")
        androidx.work.ListenableWorker.Result
            .success()
    } catch (e: java.io.IOException) {
        Log.w("AlviTecVoice", "speech model download: $e")
        androidx.work.ListenableWorker.Result
            .retry()
    }
