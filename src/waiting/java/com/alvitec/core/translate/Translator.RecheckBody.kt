/*
 * Detects a tab's language again from its captured page text and records it in the translator's
 * detected map under the tab id. A missing engine, captured text or detected code ends the run, as
 * does the tab having moved to another document.
 */
package com.alvitec.core.translate

import com.alvitec.app.browser.WebViewTab
import com.alvitec.core.browser.Tab
import java.util.Collections
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope

class RecheckBody(
    private val tab: Tab,
    private val translator: com.alvitec.core.translate.Translator,
    private val document: Int)
{
    suspend fun CoroutineScope.run() {
        val engine = this.tab.engine ?: return
        val text = WebViewTab.main { engine.captureText() } ?: return
        val code = this.translator.languageOf(text) ?: return
        // This check follows the suspending capture and detection, so a result for an older
        // document is dropped.
        if (this.tab.documents != this.document)
            return

        // Retry until the detected map is swapped without a concurrent change.
        while (true){
            val existing = this@RecheckBody.translator.detected.value
            // An empty map becomes a one-entry map, otherwise a copy gets the entry, so the map
            // read from detected is not changed in place.
            val callbackCollector = when (existing.isEmpty()){
                true -> Collections.singletonMap(this@RecheckBody.tab.id, code)
                else -> LinkedHashMap(existing).apply{put(this@RecheckBody.tab.id, code)}
            }
            if (this@RecheckBody.translator.detected.compareAndSet(existing, callbackCollector))
                break
        }
    }
}
