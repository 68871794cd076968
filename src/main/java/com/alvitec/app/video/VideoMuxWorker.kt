/*
 * Saves a downloaded video joined with its sound, as a WorkManager job. Each run works in its own
 * cache folder named by the run id and lists itself in runs. It tries to go foreground, then
 * saves through DocumentsOwnTask.muxVideo on the IO dispatcher. Success, a null save, an exception or
 * cancellation each end with jobEnded and a matching notice. The folder is always deleted when the
 * run ends.
 */
package com.alvitec.app.video

import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.alvitec.app.browser.DocumentsOwnTask
import com.alvitec.app.ui.RootLambda17
import com.alvitec.app.wiring
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Joins a downloaded video with its sound and saves it, reporting the outcome to
 * [Videos] and its notices. The run's cache folder is removed when it ends.
 */
class VideoMuxWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    /**
     * Read from the application wiring on each access.
     */
    internal val videos: Videos get() = applicationContext.wiring.videos

    /**
     * Parsed from inputData once, or taken from [Videos.gone] for a private tab; it is null when
     * the input holds no job.
     */
    internal val job: MuxJob? by lazy { RootLambda17(5).also { it.captured = this }() as MuxJob? }

    /** Whether the video comes from a private tab, whose save leaves no referer behind. */
    internal val private: Boolean get() = inputData.getBoolean("private", false)

    override suspend fun doWork(): Result {
        val mine = File(applicationContext.cacheDir, "videos/$runId")
        // With no job there is nothing to do, so the run just removes its folder and succeeds.
        val muxing = job ?: run {
            mine.deleteRecursively()
            return Result.success()
        }
        val videos = videos
        val id = runId
        val tab = inputData.getString("tab") ?: ""
        val name = name
        //List this run once, unless it is already there.
        val runs = videos.runs
        if (runs.value.none { it.id == id }) {
            runs.update { it + VideoRun(id = id, tab = tab, private = private, name = name) }
        }
        mine.mkdirs()
        try {
            //Not being allowed to go foreground doesn't stop the job.
            runCatching {
                // The notification id comes from the run id's hash, so each run updates its own
                // notice.
                setForeground(
                    ForegroundInfo(
                        id.hashCode(),
                        videos.notices.running(id, name, null),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                    ),
                )
            }
            // A null result means the save failed and is reported as FAILED_SAVE.
            val saved = withContext(Dispatchers.IO) { DocumentsOwnTask().muxVideo(mine, muxing, this@VideoMuxWorker) }

            videos.jobEnded(id, saved, if (saved == null) FAILED_SAVE else null)
            videos.notices.ended(id, name, saved, if (saved == null) FAILED_SAVE else null)
        } catch (e: CancellationException) {
            //Cancelled: clear the run and its notice, then let the cancellation through.
            videos.jobEnded(id, null, null)
            // Cancellation reports no error message.
            videos.notices.ended(id, name, null, null)
            throw e
        } catch (e: Exception) {
            Log.w("AlviTecVideo", "download failed", e)
            // An IOException is read as a network failure; any other exception is read as a
            // joining failure.
            val why = if (e is IOException) FAILED_FETCH else FAILED_MUX
            videos.jobEnded(id, null, why)
            videos.notices.ended(id, name, null, why)
        } finally {
            mine.deleteRecursively()
        }
        // Every path except cancellation ends in success, so WorkManager never retries a failed
        // run.
        return Result.success()
    }

    internal val name: String get() = job?.name ?: "video.mp4"

    /** The WorkManager id of this run. */
    internal val runId: String get() = id.toString()

    companion object {
        private const val FAILED_FETCH = "Couldn't download the video; check the connection"
        private const val FAILED_MUX = "Couldn't join the video and its sound"
        private const val FAILED_SAVE = "Couldn't save the video to Downloads"
        val client by lazy { SiteHttp.client }
    }
}
