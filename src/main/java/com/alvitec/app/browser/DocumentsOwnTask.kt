/*
 * Runs two long I/O jobs for the browser and vault screens (the own fetch into Downloads is
 * Documents.download). saveEdits either seals and inserts a new
 * vault item or, after an unlock, lays only the editor's changed fields over the stored values.
 * Known vault failures are reported through an error state. muxVideo downloads separate video and
 * audio streams into dir, interleaves them by timestamp into one MP4, and publishes that file to
 * Downloads through MediaStore.
 */
package com.alvitec.app.browser

import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.work.workDataOf
import com.alvitec.app.ui.VaultForms
import com.alvitec.app.video.MuxJob
import com.alvitec.app.video.SiteHttp
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.NoScreenLock
import com.alvitec.core.vault.Vault
import com.alvitec.core.vault.VaultKeyLost
import com.alvitec.core.vault.VaultLocked
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

class DocumentsOwnTask {
    suspend fun saveEdits(
        vault: Vault,
        kind: Kind,
        draft: SnapshotStateMap<String, String>,
        meta: com.alvitec.core.vault.ItemMeta?,
        onOpenItem: (String) -> Unit,
        error: MutableState<com.alvitec.app.ui.kit.LineState?>,
        thisId: String?,
        sites: MutableState<List<com.alvitec.app.ui.screens.CustomFieldUi>>,
        original: Map<String, String>,
        startSites: List<com.alvitec.app.ui.screens.CustomFieldUi>,
        extras: MutableState<List<String>>,
        startExtras: List<String>,
    ) {
        val device = vault.keys.context.getSystemService(android.app.KeyguardManager::class.java)
        // The screen lock is checked before any vault call, and the error is set without touching
        // the vault. A NoScreenLock thrown later produces the same message.
        if (device?.isDeviceSecure != true) {
            error.value =
                com.alvitec.app.ui.kit.LineState(
                    text = "Saving passwords needs a screen lock",
                    icon = "lock",
                )
            return
        }
        try {
            // With no id, a new item is sealed from the draft alone, with no prior meta, secrets
            // or extras.
            if (thisId == null) {
                val item = vault.insert(
                    vault.sealed(VaultForms.draft(kind, draft, null, null, sites.value, null)))
                // The first identity saved becomes the vault's own.
                if (kind == Kind.Identity && vault.own() == null) vault.setOwn(item)
                onOpenItem("item:$item")
            } else {
                val title = meta?.title
                // The prompt reads "Save <title>", or just "Save" when there is no title. If
                // unlocking fails, nothing is saved and no error is shown.
                if (vault.unlocked() || vault.unlock(("Save " + (title ?: "")).trim())) {
                    val item = vault.item(thisId)
                    // If the item no longer exists, the edit is skipped silently and the editor
                    // stays open.
                    if (item != null) {
                        val secrets = vault.open(thisId)
                        // What is stored now; only fields changed in the editor
                        // are laid over it.
                        val prior = VaultForms.form(kind = kind, item = item, secrets = secrets).associate { it.id to it.value }
                        // Example: original {user: "a", pass: "x"} and draft {user: "a", pass:
                        // "y"} give changed {pass: "y"}. prior + changed then keeps every stored
                        // field and replaces only pass.
                        val changed = draft.filter { (key, value) -> value != original[key] }
                        val sitesValue = sites.value
                        val extrasValue = extras.value
                        // Sites and extras are passed as null when they equal the lists the editor
                        // started with.
                        vault.edit(thisId, VaultForms.draft(
                            kind,
                            prior + changed,
                            item,
                            secrets,
                            if (sitesValue != startSites) sitesValue else null,
                            if (extrasValue != startExtras) extrasValue else null,
                        ))
                        onOpenItem("item:$thisId")
                    }
                }
            }
        } catch (e: NoScreenLock) {
            error.value =
                com.alvitec.app.ui.kit.LineState(
                    text = "Saving passwords needs a screen lock",
                    icon = "lock",
                )
        } catch (e: VaultLocked) {
            error.value =
                com.alvitec.app.ui.kit.LineState(text = "Unlock to save", icon = "lock")
        } catch (e: VaultKeyLost) {
            error.value =
                com.alvitec.app.ui.kit.LineState(
                    text = "Lost when the screen lock was removed",
                    icon = "error",
                )
        }
    }

    suspend fun muxVideo(
        dir: File,
        job: MuxJob,
        worker: com.alvitec.app.video.VideoMuxWorker,
    ): com.alvitec.app.video.VideoRun.Saved? {
        val videoFile = File(dir, "video.mp4")
        val audioFile = File(dir, "audio.mp4")
        val sizes = listOf(job.video, job.audio).map { SiteHttp.size(it, job.agent, job.referer) }
        // Known only when every part reported a positive size.
        val total: Long? = sizes.sumOf { it ?: 0L }.takeIf { sizes.all { size -> size != null && size > 0L } }
        // downloaded counts the bytes of parts already finished. lastPercent keeps the same
        // percentage from being posted twice.
        var downloaded = 0L
        var lastPercent = -1
        for ((item, out) in listOf(job.video to videoFile, job.audio to audioFile)) {
            val onRead: (Long) -> Unit = { read ->
                if (total != null) {
                    // Example: total 1,000,000, video done at 600,000 and audio read at 150,000
                    // gives 75. A null total posts no progress at all.
                    val percent = ((downloaded + read) * 100 / total).toInt()
                    if (percent != lastPercent) {
                        lastPercent = percent
                        worker.setProgressAsync(workDataOf("progress" to percent))
                    }
                }
            }
            val request =
                Request.Builder()
                    .url(item)
                    .header("User-Agent", job.agent)
                    .header("Referer", job.referer)
                    .build()
            // A non-success status throws IOException out of muxVideo rather than returning null.
            com.alvitec.app.video.VideoMuxWorker.client
                .newCall(request)
                .execute()
                .use { response ->
                    if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
                    val input = response.body.source().inputStream()
                    out.outputStream()
                        .use { sink ->
                            val buf = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                // Checking for cancellation on every chunk lets a stopped worker
                                // end the download without waiting for the whole body.
                                currentCoroutineContext().ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                sink.write(buf, 0, n)
                                copied += n
                                onRead(copied)
                            }
                        }
                }
            // The finished file's length becomes the base for the next part's percentage.
            downloaded += out.length()
        }
        val muxed = File(dir, "joined.mp4")
        val formats = ArrayList<MediaFormat>()
        val opened = ArrayList<MediaExtractor>()
        val extractors =
            try {
                listOf(videoFile to "video/", audioFile to "audio/").map { (source, wanted) ->
                    val extractor = MediaExtractor()
                    opened.add(extractor)
                    extractor.setDataSource(source.absolutePath)
                    val t =
                        (0 until extractor.trackCount).first {
                            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(wanted) == true
                        }
                    extractor.selectTrack(t)
                    // Index 0 is always video and index 1 is audio, in formats, extractors and tracks
                    // alike.
                    formats.add(extractor.getTrackFormat(t))
                    extractor
                }
            } catch (e: Throwable) {
                opened.forEach { it.release() }
                throw e
            }
        val writer =
            try {
                android.media.MediaMuxer(
                    muxed.absolutePath,
                    android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                )
            } catch (e: Throwable) {
                extractors.forEach { it.release() }
                throw e
            }
        try {
            // The rotation hint is taken from the video format only.
            formats[0].takeIf { it.containsKey(MediaFormat.KEY_ROTATION) }?.let {
                writer.setOrientationHint(it.getInteger(MediaFormat.KEY_ROTATION))
            }
            val tracks = formats.map { writer.addTrack(it) }
            writer.start()
            val bufferSize =
                formats.maxOf {
                    if (it.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) it.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0
                }
            // The buffer is at least 4 MiB, or larger if a track declares a bigger
            // KEY_MAX_INPUT_SIZE. For example, a declared 1 MiB still gets 4 MiB.
            val buffer = java.nio.ByteBuffer.allocate(if (bufferSize < 4 * 1024 * 1024) 4 * 1024 * 1024 else bufferSize)
            val info = android.media.MediaCodec.BufferInfo()
            // Shift timestamps so that no sample lands before zero.
            val offset = maxOf(0L, -extractors.minOf { it.sampleTime })
            // done marks the extractors whose samples have run out.
            val done = BooleanArray(extractors.size)
            while (true) {
                // The unfinished track with the earliest next sample is written next, so the
                // output is interleaved in time order. For example, video at 33,000 µs and audio
                // at 21,000 µs means the audio sample goes first.
                val i = extractors.indices.filter { !done[it] }.minByOrNull { extractors[it].sampleTime } ?: break
                val extractor = extractors[i]
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) {
                    done[i] = true
                    continue
                }
                // Example: a minimum sampleTime of -20,000 gives an offset of 20,000, so that
                // sample lands at 0.
                info.set(0, size, extractor.sampleTime + offset, if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                writer.writeSampleData(tracks[i], buffer, info)
                if (!extractor.advance()) done[i] = true
            }
            writer.stop()
        } finally {
            // Muxer and extractors are released even when muxing throws. A muxer that never
            // reached stop is released without a finished file.
            writer.release()
            extractors.forEach { it.release() }
        }
        // Publish the joined file to Downloads.
        val resolver = worker.applicationContext.contentResolver
        val values =
            android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, worker.name)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(
                    android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_DOWNLOADS,
                )
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and
                // the flag is cleared below.
                put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                // The referer is recorded only for non-private jobs, and only when it starts with
                // "http".
                if (!worker.private) {
                    worker.job?.referer
                        ?.takeIf { it.startsWith("http") }
                        ?.let { put(android.provider.MediaStore.DownloadColumns.REFERER_URI, it) }
                }
            }
        val uri =
            resolver.insert(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values,
            ) ?: return null
        val copied =
            runCatching {
                resolver.openOutputStream(uri)!!.use { output ->
                    muxed.inputStream().use { input -> input.copyTo(output) }
                }
            }
        // A failed copy deletes the pending row, so no partial entry is left in Downloads.
        if (copied.isFailure) {
            resolver.delete(uri, null, null)
            return null
        }
        resolver.update(
            uri,
            android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
            },
            null,
            null,
        )
        // MediaStore may change the display name, for example to avoid a clash, so the stored name
        // is read back. It falls back to worker.name if the query yields nothing.
        val name =
            resolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: worker.name
        return com.alvitec.app.video.VideoRun.Saved(name, uri, "video/mp4")
    }
}
