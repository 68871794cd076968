/*
 * Keeps a searchable index of documents grouped by registered source, storing each document row
 * and its text row through generated queries inside database transactions. Sources register a
 * callback and flags. Search turns the query into prefix terms and fetches candidate rows. It
 * scores each row from its title, text phrases, stored weight plus summed site weight, and age. It
 * then collapses copies of one page and sorts the results. The put, remove, replace and recall
 * methods always delete a document's text before inserting it again, so each id keeps one text
 * row.
 */
package com.alvitec.core.request

import com.alvitec.core.db.IndexQueries
import com.alvitec.core.db.Search_doc
import com.alvitec.core.db.core.AlviTecDbImpl
import kotlin.math.ln
import kotlin.math.max

/** Full-text index over the documents of the registered sources. */
class Index(val db: AlviTecDbImpl) {

  /**
   * This is a getter, so every use reads db.indexQueries afresh rather than keeping its own copy.
   */
  val q: IndexQueries get() = db.indexQueries

  class Source {
    lateinit var open: (ref: String) -> Unit // reopen a hit by its source-local ref
    var own = false // hits from this source are marked as own
    var first = false // a title naming the query ranks this source's hits first
  }
  /**
   * Keys keep insertion order, and search uses that order to choose which copy of a page leads.
   * Registering a key again replaces its Source but keeps the key's original position.
   */
  val sources = LinkedHashMap<String, Source>()

  fun register(key: String, open: (String) -> Unit, own: Boolean = true, first: Boolean = false) {
    val s = Source()
    s.open = open
    s.own = own
    s.first = first
    sources[key] = s
  }

  /** one search row: the document plus its stored text */
  class Hit(id: Long, source: String, ref: String, url: String?, title: String, meta: String, lead: String,
            at: Long, weight: Long, words: String?) {
    val doc = Search_doc(id, source, ref, url, title, meta, lead, at, weight)
    /**
     * A null text becomes the empty string, so scoring always gets a string.
     */
    val words = words ?: ""
  }

  /** Ranked search over the registered sources. source narrows the search to those sources,
   *  within to a range of `at` (last inclusive). Copies of one page collapse into one result. */
  fun search(query: String, limit: Int = 8, now: Long, source: Set<String>? = null,
             within: LongRange? = null): List<Match> {
    val terms = query.terms()
    if (terms.isEmpty()) return emptyList()
    // Each term becomes a quoted phrase with a trailing star, and the phrases are joined by
    // spaces. For example, the terms foo and bar give "foo"* "bar"*.
    val match = terms.joinToString(" ") { "\"$it\"*" }
    val order = sources.keys.toList() // registration order decides which copy of a page leads
    // The range only applies together with a source set. When source is null, within is ignored.
    val hits = when {
      source == null -> q.match(match, ::Hit)
      within == null -> q.matchIn(match, source, ::Hit)
      else -> q.matchInWithin(match, source, within.first, within.last + 1, ::Hit)
    }.executeAsList().filter { it.doc.source in sources }
    // Site weights are fetched once for all hits, so score can add a site's total to every
    // document that shares that lead.
    val back = siteWeights(hits)
    val ranked = hits.map { it.doc to score(it, terms, now, back) }
    // the same page collapses: site leads key on lead and folded title, the rest on url or source:ref
    val collapsed = ranked.groupBy { (doc, _) ->
      doc.lead.takeIf { it.startsWith("site:") }?.let { lead -> "$lead|${fold(doc.title).trim()}" }
        ?: doc.url ?: "${doc.source}:${doc.ref}" }
      .map { (_, group) ->
        // the earliest-registered source leads, then the newest copy; the group keeps its best score
        val best = group.minWith(compareBy<Pair<Search_doc, Double>> { order.indexOf(it.first.source) }
          .thenByDescending { it.first.at })
        best.first to group.maxOf { it.second }
      }
    return collapsed.sortedWith(compareByDescending<Pair<Search_doc, Double>> {
        // a page named like the query beats one that merely scored on words
        sources[it.first.source]?.first == true && named(it.first.title, terms)
      }.thenByDescending { it.second }).take(limit).map { toMatch(it.first) }
  }

  /** The top hit when its source is registered first and its title is named like [query], or null. */
  fun exact(query: String, now: Long): Match? = search(query, now = now).firstOrNull()
    ?.takeIf { sources[it.source]?.first == true && named(it.title, query.terms()) }

  fun score(hit: Hit, terms: List<String>, now: Long, weights: Map<String, Long>): Double {
    val doc = hit.doc
    val title = doc.title.terms()
    // share of query terms that some title word starts with
    val titled = terms.count { w -> title.any { it.startsWith(w) } }.toDouble() / terms.size
    // every query term found in the text's phrases
    val opener = phrases(hit.words).flatMap { it.terms() }
    val leads = if (opener.isNotEmpty() && terms.all { w -> opener.any { it.startsWith(w) } }) 1.0 else 0.0
    // the title opens with the first query term
    val claimed = title.firstOrNull()?.let { if (it.startsWith(terms.first())) 0.5 else 0.0 } ?: 0.0
    // A document with at of zero or less counts as 30 days old, and a future at counts as zero
    // days. For example, 14 days subtracts ln(3), about 1.10.
    val days = if (doc.at > 0) (now - doc.at).coerceAtLeast(0) / 86_400_000.0 else 30.0
    val weight = doc.weight + (weights[doc.lead] ?: 0L)
    // Example: weight 0 with no site total gives ln 1 = 0. A fully titled match adds 2 + 1, and
    // claimed adds 0.5. At age zero the score is 3.5.
    return ln(weight + 1.0) + (max(titled, leads) * 2 + 1 + claimed) - ln(days / 7 + 1)
  }

  /** open by source-local ref */
  fun open(match: Match) {
    // A match whose document is gone is silently not opened, even if its source is registered.
    if (q.docId(match.source, match.ref).executeAsOneOrNull() == null) return
    sources[match.source]?.open?.invoke(match.ref)
  }

  /** summed weights per site lead among the hits; other leads are left out */
  fun siteWeights(hits: List<Hit>): Map<String, Long> {
    // Only site leads are looked up, each once, and an empty list skips the query.
    val site = hits.map { it.doc.lead }.filter { it.startsWith("site:") }.distinct()
    if (site.isEmpty()) return emptyMap()
    return q.siteWeights(site).executeAsList().associate { it.lead to it.total }
  }

  /** the newest documents of the given sources, optionally within a range of `at` (last inclusive) */
  fun newest(source: Set<String>, n: Int, within: LongRange?): List<Match> =
    if (within == null) q.recent(source, n.toLong()).executeAsList().map { toMatch(it) }
    else q.recentWithin(source, within.first, within.last + 1, n.toLong()).executeAsList().map { toMatch(it) }

  fun toMatch(doc: Search_doc): Match {
    // Without a colon, the whole lead is both prefix and value. So a lead other than exactly
    // "site" or "mark" becomes an Icon of itself.
    val value = doc.lead.substringAfter(':', doc.lead)
    val lead = when (doc.lead.substringBefore(':')) {
      "site" -> Lead.Site(value)
      "mark" -> Lead.Mark(value)
      else -> Lead.Icon(value)
    }
    // The own flag is false when the source is no longer registered.
    return Match(doc.source, doc.ref, doc.title, doc.meta, lead, doc.at, sources[doc.source]?.own == true, doc.url)
  }

  /** removes a document and its text */
  fun drop(id: Long) {
    // The text row is deleted before its document row, always by the same id.
    q.deleteText(id)
    q.deleteDoc(id)
  }

  /** put one doc into the index, adding nudge to its weight (never below zero); the stored
   *  phrases of an existing doc are kept in its new text */
  fun put(source: String, doc: Doc, nudge: Int) {
    db.transaction {
      val ref = doc.ref; val at = doc.at; val lead = doc.lead; val meta = doc.meta; val url = doc.url
      val title = doc.title
      val existing = q.docId(source, ref).executeAsOneOrNull()
      // Example: an existing weight of 3 with a nudge of -5 stores 0. A new document starts from
      // 0.
      val weight = ((existing?.weight ?: 0L) + nudge).coerceAtLeast(0L)
      // The old phrases are read before the old text is deleted below, so they survive into the
      // new text.
      val kept = existing?.let { phrases(q.textWords(it.id).executeAsOneOrNull()?.words) } ?: emptyList()
      // one doc one row: insert fresh, or update and drop the old text
      val id = if (existing == null) {
        q.insertDoc(source, ref, url, title, meta, encode(lead), at, weight)
        // The new id is read inside the same transaction, right after the insert.
        q.lastId().executeAsOne()
      } else { q.updateDoc(url, title, meta, encode(lead), at, weight, existing.id); q.deleteText(existing.id); existing.id }
      q.insertText(id, title, text(doc.words, kept))
    }
  }

  /** removes the document source/ref */
  fun remove(source: String, ref: String) {
    db.transaction {
      q.docId(source, ref).executeAsOneOrNull()?.let { drop(it.id) }
    }
  }

  /** replaces the documents of source with docs */
  fun replace(source: String, docs: List<Doc>) {
    db.transaction {
      // All drops and puts share one transaction. Every document is put with nudge 0 after its row
      // was dropped, so all weights restart at zero.
      for (id in q.ids(source).executeAsList()) drop(id)
      for (doc in docs) put(source, doc, 0)
    }
  }

  /** merges rows into the text of the ask's history doc, keeping the newest 24 distinct
   *  phrases; false when there is no such doc */
  fun recall(ask: String, refs: List<String>): Boolean = db.transactionWithResult {
    val doc = q.doc("history", ask).executeAsOneOrNull()
    if (doc == null) false else {
      val words = q.textWords(doc.id).executeAsOneOrNull()?.words
      // Newlines become spaces and each row is cut to 120 characters. Rows without any term are
      // skipped.
      val rows = refs.map { it.replace('\n', ' ').trim().take(120) }.filter { it.terms().isNotEmpty() }
      if (rows.isNotEmpty()) {
        // Reversing before distinctBy keeps the latest copy of each phrase, and the second reverse
        // restores oldest-first order. Example: old phrases a, b, a plus row b give a, b.
        val kept = (phrases(words) + rows).reversed().distinctBy { it.terms() }.take(24).reversed()
        q.deleteText(doc.id)
        // Only the first line of the old text is carried over in front of the kept phrases.
        q.insertText(doc.id, doc.title, text(words?.substringBefore('\n') ?: "", kept))
      }
      // Returns true whenever the document exists, even when no row was merged.
      true
    }
  }
}
