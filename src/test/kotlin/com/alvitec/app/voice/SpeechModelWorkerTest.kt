/*
 * The speech model worker against a local server that serves a part whose bytes don't match its pin.
 */
package com.alvitec.app.voice

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeechModelWorkerTest {
    @Test
    fun refusesAPartWhoseHashDoesNotMatch() {
        val context = RuntimeEnvironment.getApplication()
        // A local server that answers every path with the right size for tokens.txt, but not its bytes.
        val asked = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            asked += exchange.requestURI.path
            // The body has the same length every time, so only the hash check can reject it.
            val body = "x".repeat(8_952).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The worker's download base is stored under "base" in the "speech-model" preferences,
            // and commit writes it before the worker runs.
            context.getSharedPreferences("speech-model", Context.MODE_PRIVATE).edit()
                .putString("base", "http://127.0.0.1:${server.address.port}/model/").commit()
            // An already completed future, returned by both the progress and foreground updaters,
            // so any such call from the worker finishes at once.
            val done = SettableFuture.create<Void>().apply { set(null) }
            // Runnable::run executors and the Unconfined dispatcher keep the worker's work on the
            // test thread.
            val params = WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
                Runnable::run, Dispatchers.Unconfined, WorkManagerTaskExecutor(Runnable::run),
                object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null }, { _, _, _ -> done }, { _, _, _ -> done },
            )
            val result = runBlocking { SpeechModelWorker(context, params).doWork() }
            // A bad hash ends in a retry, not a failure, and since tokens.txt is the only path
            // asked for, the worker stops at the first bad part.
            assertEquals(ListenableWorker.Result.retry(), result)
            assertEquals(listOf("/model/tokens.txt"), asked)
            val dir = SpeechModel.dir(context)
            // After the mismatch, neither the final file nor the partial one is left behind.
            assertFalse(File(dir, "tokens.txt").exists())
            assertFalse(File(dir, "tokens.txt.part").exists())
            assertFalse(ready(context))
            // A part staged whole before a stop goes to its hash check without asking for more.
            File(dir, "tokens.txt.part").writeBytes(ByteArray(8_952))
            assertEquals(ListenableWorker.Result.retry(), runBlocking { SpeechModelWorker(context, params).doWork() })
            // The count is still one, so the worker made no new request.
            assertEquals(1, asked.size)
            assertFalse(File(dir, "tokens.txt.part").exists())
        } finally {
            server.stop(0)
        }
    }
}
