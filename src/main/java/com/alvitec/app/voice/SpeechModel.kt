/*
 * Describes a fixed four-file speech model, with each file's expected byte size and sha256 digest,
 * the app-private directory that holds it, and a status flow for the UI that starts at Ready when
 * the model is verified on disk and at Missing otherwise.
 */
package com.alvitec.app.voice

import android.content.Context
import androidx.work.WorkManager
import com.alvitec.app.SheetWiringCollector
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * The on-device speech-recognition model: its pinned file set, the directory
 * that holds it, and the [status] the UI renders.
 */
class SpeechModel(val context: Context, private val scope: CoroutineScope) {

    /**
     * Downloading holds byte counts so far and in total; Failed holds a text reason.
     */
    sealed class Status {
        object Idle : Status()
        data class Downloading(val downloaded: Long, val total: Long) : Status()
        object Ready : Status()
        data class Failed(val reason: String) : Status()
    }

    /** One model file: name, on-disk size, and sha256. */
    data class Part(val name: String, val size: Long, val sha256: String)

    /**
     * The one model folder, which the download worker fills and the engine loads from.
     */
    val dir = dir(context)

    /** The pinned set: each file's size and sha256. */
    companion object {
        val parts = listOf(
            Part("tokens.txt", 8_952L,
                "dc0b4584ab2e4ddbf888425c076c61b736e7356a015250db7d307e6f1a8188ff"),
            Part("joiner.int8.onnx", 1_735_860L,
                "869f43f7d24595c55581ad3bf249a935fb8a71389fbdaa7504b9f46f93140f8a"),
            Part("decoder.int8.onnx", 7_257_753L,
                "a5e223392c90e75f8144cdb5eb95af7625db389e39edef2bd1a9c872b3298fe6"),
            Part("encoder.int8.onnx", 654_040_552L,
                "6716910b7a0833997fec7a410494c995d70124001a0e9b66d6370d6aced577e0"),
        )
        /**
         * Expected bytes across all parts: 8,952 + 1,735,860 + 7,257,753 + 654,040,552 =
         * 663,043,117.
         */
        val TOTAL: Long = parts.sumOf { it.size }

        /** The model folder: kept out of backups, since the model is fetched again. */
        fun dir(context: Context) = File(context.noBackupFilesDir, "speech/parakeet-unified-en-0.6b-int8")
    }

    /**
     * Starts at Ready when the model is verified on disk, else at Missing, then follows the
     * download work (the wiring's collector, kind 9): Downloading with its share while the worker
     * runs, Waiting while it waits, Ready once verified.
     */
    @Suppress("UNCHECKED_CAST")
    val status: StateFlow<ModelStatus> = flow<Any?> {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow("speech-model")
            .collect(SheetWiringCollector(9).also { it.before = this@SpeechModel; it.owner = this })
    }.stateIn(scope, SharingStarted.Eagerly, if (ready(context)) ModelStatus.Ready else ModelStatus.Missing) as StateFlow<ModelStatus>
}

/** Whether every part has been fetched and passed its hash check, as the worker's marker says. */
fun ready(context: Context): Boolean = File(SpeechModel.dir(context), ".verified").isFile
