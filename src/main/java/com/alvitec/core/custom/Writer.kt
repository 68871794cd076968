/*
 * Writes and rewrites custom pages with the page model, fetches their pictures, and publishes a
 * live overview of every page. A call to write or change goes through run, which clears the page's
 * old failure, records a Running entry, holds a task notice and launches the work. The work's text
 * result becomes the failure, and end then releases the entry and the notice. All shared maps and
 * sets live in state flows that are replaced whole through compareAndSet retry loops, so
 * concurrent updates never lose each other. Any change to those maps or to the store should be
 * followed by refresh, which rebuilds pages from the store and the maps.
 */
package com.alvitec.core.custom

import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.custom.PictureFetcher
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.core.agents.Conversation
import com.alvitec.core.agents.Ending
import com.alvitec.core.agents.Journal
import com.alvitec.core.agents.Runner
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.TaskStatus
import com.alvitec.core.agents.Tool
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.webStep
import com.alvitec.core.backend.WireJson
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.shell.WriteOrder
import com.alvitec.core.modes.Mode
import com.alvitec.core.shell.WrittenFrom
import com.alvitec.core.shell.WrittenPage
import com.alvitec.core.shell.WrittenPort

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Writes custom pages with the page model and keeps the overview of them in
 * [pages]: what each one is doing now, its last change line, and what failed.
 */
internal class Writer(
    private val relay: ModelRelay,
    private val reader: QaQueueDb,
    private val fetch: PictureFetcher,
    private val whereabouts: PhoneWhereabouts,
    internal val store: CustomPages,
    /** The tools the page model gets. */
    private val lookup: () -> Collection<Tool>,
    /** What memory says now, written into a fresh conversation. */
    private val memories: () -> List<String>,
    private val finished: (String) -> Unit,
    private val mode: StateFlow<Mode>,
    private val newId: () -> String,
    /** The local time as the model is told it. */
    private val now: () -> String,
    /** The time a page counts as written at. */
    private val clock: () -> Long,
    private val listing: MutableStateFlow<List<WrittenPage>>,
    private val changedLines: MutableStateFlow<Map<String, String>>,
    private val running: MutableStateFlow<Map<String, Running>>,
    /** Every task now in flight, held until it finishes. */
    private val hold: TaskNotices,
    private val failures: MutableStateFlow<Map<String, String>>,
    /** The pictures that failed, by "id/key". */
    private val failedPictures: MutableStateFlow<Set<String>>,
    /** The pictures being fetched right now, so callers waiting on the same one share the result. */
    private val fetching: MutableStateFlow<Map<String, CompletableDeferred<PictureFile?>>>,
    /** Limits how many pictures are fetched at once. */
    private val fetchSlots: Semaphore,
    private val scope: CoroutineScope,
) : WrittenPort,
    PageSource {
    /**
     * Read-only view of listing, which only refresh assigns.
     */
    val pages: StateFlow<List<WrittenPage>> = listing.asStateFlow()

    /** A page being written or changed now, and the line shown while it does. */
    class Running(
        val doing: String,
        val job: Job,
    )

    /**
     * fit needs no instance state, so it sits in the companion.
     */
    companion object {
        /**
         * Drops blank sources and shortens the rest until together they fit
         * 80,000 characters, each cut at most down to an even share.
         */
        fun fit(sources: List<SourceText>): List<SourceText> {
            // The filter runs before the early return, so a blank source is dropped even when the
            // total already fits.
            val kept = sources.filter { !it.text.isBlank() }
            // An empty list gives a negative excess and returns at once, so the division by
            // kept.size below never sees zero.
            var over = kept.sumOf { it.text.length } - 80_000
            if (over <= 0) return kept
            // Because kept.size times share is at most 80,000, trimming every text down to share
            // always removes enough, so over always reaches zero.
            val share = 80_000 / kept.size
            val shorten = IntArray(kept.size)
            // Shortest first: for lengths 50,000, 40,000 and 10,000, over is 20,000 and share is
            // 26,666. The 10,000 text is not cut, the 40,000 text loses 13,334, and the 50,000
            // text loses the remaining 6,666, giving 80,000 in total.
            for (k in kept.indices.sortedBy { kept[it].text.length }) {
                shorten[k] = minOf(over, (kept[k].text.length - share).coerceAtLeast(0))
                over -= shorten[k]
            }
            return kept.mapIndexed { k, source ->
                source.copy(text = source.text.take(source.text.length - shorten[k]))
            }
        }
    }

    /** Writes a new page for [order] under [id]. */
    fun write(
        order: WriteOrder,
        id: String,
    ) {
        // The page stands in the store while it is written, so the overview lists it and save finds it.
        store.put(CustomPage(id, order.title, "", order.from, emptyList(), emptyList(), emptyMap(), true, clock(), 0L, null, order.isPrivate), null)
        // A text returned from this block is kept as the page's failure, and null means success.
        // The first line says what the model does first: searching for a question, reading for
        // tabs.
        run(id, if (order.from == WrittenFrom.Web) "Searching the web" else "Reading the page", order.title) {
            val words = order.words
            val conversation: Conversation
            if (order.from == WrittenFrom.Web) {
                // Called before region and area are read for the research data.
                whereabouts.settled()
                val data =
                    ResearchData(
                        question = words,
                        words = emptyList(),
                        memories = memories(),
                        now = now(),
                        region = whereabouts.region(),
                        area = whereabouts.area(),
                    )
                conversation =
                    Conversation(
                        "research",
                        Feature.RESEARCH,
                        WireJson.encodeToJsonElement(ResearchData.serializer(), data),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        null,
                        emptyList(),
                    )
            } else {
                val read = ArrayList<SourceText>()
                // Tabs that reader can't read are skipped, so only the readable ones go into fit.
                for (tab in order.tabs) {
                    val text = reader.read(tab)
                    if (text != null) read.add(text)
                }
                val sources = fit(read)
                // The line only changes to "Writing the page" once at least one source survives
                // fit, and web pages keep their original line.
                if (sources.isEmpty()) return@run "Couldn't read the page"
                doing(id, "Writing the page")
                val data =
                    CustomData(
                        ask = words,
                        words = emptyList(),
                        sources = sources,
                        memories = memories(),
                        now = now(),
                    )
                conversation =
                    Conversation(
                        "custom-page",
                        Feature.CUSTOM_PAGE,
                        WireJson.encodeToJsonElement(CustomData.serializer(), data),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        null,
                        emptyList(),
                    )
            }
            // A null result covers any ending other than an answer, an answer that doesn't decode,
            // or blank HTML.
            val done = converse(id, conversation, emptyList()) ?: return@run "Couldn't write the page"
            save(id, done.first, done.second)
            finished(id)
            null
        }
    }

    /** Asks the model to change the page [id] by [words], continuing its saved [conversation]. */
    fun change(
        id: String,
        title: String,
        words: String,
        conversation: Conversation,
    ) {
        // A failed change is shown only as a passing change line, not kept as a failure, so the
        // block always returns null.
        run(id, "Changing the page", title) {
            // These texts are sent as new turns after the saved conversation. The current time is
            // sent again because the saved data carries the time from when the page was first
            // written.
            val asks = listOf("(Quillbox: it is now ${now()}.)", "Ask: $words")
            val done = converse(id, conversation, asks)
            if (done == null) {
                showChanged(id, "Couldn't change the page")
            } else {
                val output = done.first
                save(id, output, done.second)
                // The model's own change line is trimmed and loses a trailing period. If nothing
                // is left, a fixed line is shown instead.
                showChanged(id, output.changed?.trim()?.removeSuffix(".")?.ifEmpty { null } ?: "Changed the page")
            }
            null
        }
    }

    /**
     * Runs the page model on [conversation], fresh when [asks] is empty and
     * told [asks] otherwise, and returns the page it wrote with the
     * conversation as it ended, or null when it wrote no page.
     */
    private suspend fun converse(
        id: String,
        conversation: Conversation,
        asks: List<String>,
    ): Pair<PageOutput, Conversation>? {
        // Starts as the given conversation, so a run that completes no turn returns it unchanged.
        var last = conversation
        val journal =
            object : Journal {
                override fun progressed(conversation: Conversation) = Unit

                override fun turned(conversation: Conversation) {
                    // Only completed turns are recorded, and the last one is what save keeps for
                    // later changes.
                    last = conversation
                }
            }
        val steps = Steps(id)
        // A new QaQueueDb is built on every call and gets whatever tools lookup returns at that
        // moment.
        val tools = QaQueueDb().apply { register(*lookup().toTypedArray()) }
        val runner = Runner(relay, tools, now)
        val ending =
            if (asks.isEmpty()) {
                // For a fresh run, the limit passed is the existing history size plus 4.
                runner.run(conversation, steps, journal, conversation.history.size + 4)
            } else {
                runner.tell(conversation, asks, steps, journal, 4)
            }
        val output = (ending as? Ending.Answered)?.output ?: return null
        val page =
            runCatching { WireJson.decodeFromJsonElement(PageOutput.serializer(), output) }
                .getOrNull()
                ?.takeIf { !it.html.isBlank() } ?: return null
        return page to last
    }

    /** Sets the line shown beside a running page. */
    private fun doing(
        id: String,
        line: String,
    ) {
        while (true) {
            val old = running.value
            val current = old[id]
            // Only a page that is already running gets its line replaced, and it keeps its job.
            // Otherwise the map stays as it was.
            val next = if (current != null) old + (id to Running(line, current.job)) else old
            if (running.compareAndSet(old, next)) break
        }
        refresh()
    }

    /** Keeps what the model wrote for page [id] and starts fetching its pictures. */
    private fun save(
        id: String,
        output: PageOutput,
        conversation: Conversation,
    ) {
        // A page removed while the model was working is not saved, and none of its pictures are
        // fetched.
        val page = store.get(id) ?: return
        val read = page.read
        // Only the first 12 http or https image sources are used. associateBy keeps the last URL
        // for any repeated key.
        val pictures =
            Pictures.img
                .findAll(output.html)
                .map { it.groupValues[2] }
                .filter { it.startsWith("https://") || it.startsWith("http://") }
                .take(12)
                .associateBy { Pictures.key(it) }
        // A blank title from the model keeps the page's current title.
        val title = output.title.trim().ifEmpty { page.title }
        val overview = output.overview.trim()
        // Only web sources not already read, each once.
        val sources =
            output.sources
                .filter { it.url.startsWith("https://") || it.url.startsWith("http://") }
                .filter { link -> read.none { it.url == link.url } }
                .distinctBy { it.url }
                .take(10)
        // The conversation is stored as JSON so that change can continue it later.
        store.put(
            page.copy(
                title = title,
                overview = overview,
                sources = sources,
                pictures = pictures,
                writtenAt = clock(),
                conversation = WireJson.encodeToString(Conversation.serializer(), conversation),
            ),
            output.html,
        )
        // The first read source is sent as the referer. Pages with no read sources send null.
        val referer = read.firstOrNull()?.url
        // Each picture is fetched in its own coroutine, so save returns without waiting for them.
        for ((key, url) in pictures) {
            scope.launch { picture(id, key, url, referer) }
        }
    }

    /** Closes page [id], or deletes it along with its files when [delete] is set. */
    fun close(
        id: String,
        delete: Boolean,
    ) {
        if (delete) {
            // Stopping first cancels any running work before its page and files are removed.
            stop(id)
            val held = store.held
            // A page in held lives only in that set and in heldFiles. Any other page is removed
            // from the database, its files and the index.
            if (id in held.value) {
                held.value = held.value - id
                store.heldFiles.delete(id)
            } else {
                store.db.customQueries.delete(id)
                store.files.delete(id)
                store.index?.remove("custom", id)
            }
            // Bumping tick signals that the stored pages have changed.
            store.tick.value = store.tick.value + 1L
            while (true) {
                val old = failures.value
                if (failures.compareAndSet(old, old - id)) break
            }
            while (true) {
                val old = changedLines.value
                if (changedLines.compareAndSet(old, old - id)) break
            }
        } else {
            val page = store.get(id)
            // Closing without deleting only clears open, passing null in place of new HTML.
            if (page != null) store.put(page.copy(open = false), null)
        }
        refresh()
    }

    /** Forgets the running job of [id] and lets go of its task. */
    fun end(id: String) {
        while (true) {
            val old = running.value
            if (running.compareAndSet(old, old - id)) break
        }
        // The lock matches the one in run. The notice is updated only if this id was actually
        // held, so a second end does nothing.
        synchronized(hold) {
            if (hold.held.remove(id) != null) hold.update()
        }
    }

    /** Why page [id] failed, or null when it didn't. */
    fun failure(id: String): String? {
        val failure = failures.value[id]
        if (failure == null) {
            if (id !in running.value) {
                val page = store.get(id)
                // With no stored failure, a page that is neither running nor written still reports
                // that it stopped early.
                if (page != null && page.writtenAt == 0L) return "Stopped before it was written"
            }
            return null
        }
        return failure
    }

    /**
     * One picture of a page: taken from the kept files if there, fetched and
     * kept if not. A picture that can't be had is remembered as failed.
     */
    suspend fun picture(
        id: String,
        key: String,
        url: String,
        referer: String?,
    ): PictureFile? {
        val name = "$id/$key"
        // Once a picture has failed, it returns null at once for as long as its name stays in
        // failedPictures.
        if (name in failedPictures.value) return null
        val mine = CompletableDeferred<PictureFile?>()
        var owner: CompletableDeferred<PictureFile?> = mine
        // Only one caller can put its deferred in under a name. Every later caller for that name
        // gets the first caller's deferred as owner.
        while (true) {
            val old = fetching.value
            val other = old[name]
            val next =
                if (other != null) {
                    owner = other
                    old
                } else {
                    old + (name to mine)
                }
            if (fetching.compareAndSet(old, next)) break
        }
        // The same picture is being fetched already: share its result.
        if (owner !== mine) return owner.await()
        var file: PictureFile? = null
        try {
            val kept = store.filesOf(id).picture(id, key)
            if (kept != null) {
                file = kept
            } else {
                // fetchSlots caps how many fetches run at once, and the network call runs on the
                // IO dispatcher.
                val fetched = fetchSlots.withPermit { withContext(Dispatchers.IO) { fetch.fetch(url, referer) } }
                // A fetched picture over 3,000,000 bytes is discarded and counts as failed.
                if (fetched != null && fetched.bytes.size <= 3_000_000) {
                    // The picture is only written to disk if the page still exists. Even if it
                    // doesn't, the picture is still returned.
                    if (store.get(id) != null) store.filesOf(id).putPicture(id, key, fetched)
                    file = fetched
                }
            }
        } catch (e: Exception) {
            // Counted as failed below.
        }
        // The failure is recorded before the fetching entry is removed. A caller that arrives in
        // between then sees it as failed instead of fetching again.
        if (file == null) {
            while (true) {
                val old = failedPictures.value
                if (failedPictures.compareAndSet(old, old + name)) break
            }
        }
        while (true) {
            val old = fetching.value
            if (fetching.compareAndSet(old, old - name)) break
        }
        // Waiting callers are released only after both maps are updated.
        mine.complete(file)
        return file
    }

    /** Rebuilds the overview of every page. */
    fun refresh() {
        val status = running.value
        val lines = changedLines.value
        val next =
            store.all().map { page ->
                WrittenPage(
                    page.id,
                    page.title,
                    page.fromLine(),
                    page.open,
                    page.usedAt,
                    doing = status[page.id]?.doing,
                    changed = lines[page.id],
                    isPrivate = page.isPrivate,
                    // The sites a page was built from, shown when it was read from two or more.
                    fromSites =
                        if (page.origin == WrittenFrom.Web || page.read.size < 2) {
                            emptyList<String>()
                        } else {
                            // Up to three distinct sites are listed, in the order of the read
                            // sources. Web pages and pages read from fewer than two sources list
                            // none.
                            page.read.map { PublicSuffixSites.site(it.url) ?: it.url }.toSet().toList().take(3)
                        },
                )
            }
        // listing is assigned a whole new list each time, so collectors always see a complete
        // overview.
        listing.value = next
    }

    /**
     * Runs [work] for page [id] as a held task, with [doing] as its line. What
     * [work] returns, when not null, is kept as the page's failure.
     */
    fun run(
        id: String,
        doing: String,
        title: String,
        work: suspend () -> String?,
    ) {
        // A new run clears the previous failure, so a retry doesn't keep showing an old error.
        while (true) {
            val old = failures.value
            if (failures.compareAndSet(old, old - id)) break
        }
        // The job waits until it is registered as running.
        val ready = CompletableDeferred<Unit>()
        val job =
            scope.launch {
                // Without this wait, fast work could reach end before its Running entry is added
                // below, and the entry would then be left behind.
                ready.await()
                try {
                    val failure = work()
                    if (failure != null) {
                        while (true) {
                            val old = failures.value
                            val next = old + (id to failure)
                            if (failures.compareAndSet(old, next)) break
                        }
                    }
                } finally {
                    // end runs however work finishes, after any failure has been stored.
                    end(id)
                    refresh()
                }
            }
        while (true) {
            val old = running.value
            val next = old + (id to Running(doing, job))
            if (running.compareAndSet(old, next)) break
        }
        // The task is registered with a fixed status line whatever doing says. acquire is given
        // 960,000 before update is called.
        synchronized(hold) {
            hold.held[id] = TaskStatus(id, title, TaskState.Running, "Writing the answer", null, 0L)
            hold.wake.acquire(960_000L)
            hold.update()
        }
        refresh()
        // Completing ready last lets the job start only once it is running, held and listed.
        ready.complete(Unit)
    }

    /** Shows [line] as the last change of page [id]. */
    fun showChanged(
        id: String,
        line: String,
    ) {
        while (true) {
            val old = changedLines.value
            val next = old + (id to line)
            if (changedLines.compareAndSet(old, next)) break
        }
        refresh()
        // After 4,000 ms, the line is removed only if it is still the same one, so a newer line is
        // never cleared early.
        scope.launch {
            delay(4_000L)
            while (true) {
                val old = changedLines.value
                val next = if (old[id] == line) old - id else old
                if (changedLines.compareAndSet(old, next)) break
            }
            refresh()
        }
    }

    /** Cancels the running job of page [id], if any. */
    fun stop(id: String) {
        // A page that isn't running is left alone, and no failure is recorded for it.
        val current = running.value[id] ?: return
        current.job.cancel()
        end(id)
        val page = store.get(id)
        // A page with a writtenAt of 0 was never saved, so stopping it is recorded as a failure.
        if (page != null && page.writtenAt == 0L) {
            while (true) {
                val old = failures.value
                val next = old + (id to "Stopped before it was written")
                if (failures.compareAndSet(old, next)) break
            }
        }
        refresh()
    }

    /** The steps of the page model: only its web searches show on the page's line. */
    inner class Steps(
        private val id: String,
    ) : ToolScope {
        /**
         * The tabs list is always empty, and doing and opened do nothing. Only searches change the
         * page's line.
         */
        override fun getOwner() = "custom"
        override fun getTabs() = emptyList<String>()

        override fun doing(text: String) = Unit

        override fun opened(url: String) = Unit

        override fun searched(search: RelayEvent.Searched) {
            // A search with no step line from webStep leaves the line as it was.
            val line = search.webStep() ?: return
            this@Writer.doing(id, line.first)
        }
    }
}
