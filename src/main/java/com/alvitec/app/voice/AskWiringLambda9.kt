/*
 * Turns a query string into either a search URL from the current search provider (classId 0) or a
 * text listing of up to five vault items that match it (other ids). Matching builds one lowercased
 * haystack per item from title, service, username, group and sites, and every query word must hit
 * it. Found items are rendered by a VaultTaskLambda(9) given the full item list and joined with
 * blank lines into SavedItems. No match gives null, and wiring must be set before invoke.
 */
@file:Suppress("UNCHECKED_CAST")

package com.alvitec.app.voice

import com.alvitec.app.Wiring
import com.alvitec.app.system.localStamp
import com.alvitec.core.custom.SavedItems
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.VaultTaskLambda

class AskWiringLambda9(private val classId: Int) : (Any?) -> Any? {
  @JvmField
  var wiring: Any? = null

  override operator fun invoke(input: Any?): Any? = when (classId) {
    0 -> {
      // A non-String input fails this cast with ClassCastException.
      input as String
      (wiring as Any as Wiring).settings.searchProvider.value.url(input)
    }
    else -> {
      input as String
      val items = (wiring as Any as Wiring).vault.items()
      // Query words: lowercased, split on whitespace, commas and semicolons, stripped of punctuation
      val tokens: List<String> = input.lowercase()
        .split("[\\s,;]+".toRegex())
        .map { token ->
          token.trim('.', '"', '\'', '?', '!', '(', ')')
        }
        .filter { token ->
          token.isNotEmpty()
        }
      // An item matches when it is not deleted and every query word is found in it
      val matches: List<ItemMeta> = if (tokens.isEmpty()) emptyList() else items.filter { item ->
        val title = item.title
        val sites = item.sites
        val service = item.service
        val serviceText = if (service == null) "" else service
        val username = item.username
        val group = item.group
        val haystack: String =
          (listOf(title, serviceText, username, if (group == null) "" else group) + sites.map { site -> site.site })
            .joinToString(" ")
            .lowercase()
        // Whole words for short tokens, so "al" does not match inside "wallet".
        val haystackWords: Set<String> = haystack
          .split("[^\\p{L}\\p{N}]+".toRegex())
          .toSet()
        item.deletedAt == null && tokens.all { token ->
          if (token.contains('.')) {
            sites.any { site ->
              site.site == token || site.site.endsWith(".$token")
            } || item.title.lowercase()
              .contains(token)
          } else if (token.length < 3) {
            token in haystackWords
          } else {
            // Longer tokens match as substrings, so "git" matches "github".
            haystack.contains(token)
          }
        }
      }.take(5)
      matches.takeIf { it.isNotEmpty() }?.let { found ->
        val describe = VaultTaskLambda(9)
        describe.f1 = ::localStamp
        describe.f0 = items
        SavedItems(text = found.joinToString(separator = "\n\n", transform = describe as (ItemMeta) -> CharSequence))
      }
    }
  }
}
