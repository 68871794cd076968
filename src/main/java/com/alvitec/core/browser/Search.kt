/*
 * Turns typed text into a loadable address or rejects it, and renders addresses for display; the
 * regexes below drive the address checks.
 */
package com.alvitec.core.browser

import io.ktor.http.decodeURLPart

/**
 * The ^ anchor means contains() only finds a scheme at the very start, in any letter case.
 */
val scheme = Regex("^(https?|about|data|file|content|chrome):", RegexOption.IGNORE_CASE)

val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

/**
 * Accepts localhost, dotted names or IPv4, then an optional port of up to five digits and an
 * optional path, query or fragment.
 */
val host =
  Regex("^(localhost|[\\p{L}\\d-]+(\\.[\\p{L}\\d-]+)+|\\d{1,3}(\\.\\d{1,3}){3})(:\\d{1,5})?([/?#]\\S*)?$")

// The address to load for typed text: the text itself when it has a scheme,
// `http://` in front of a bare host, null for anything else.
fun addressOf(address: String): String? {
  val given = address.trim()
  // Text with any inner whitespace is never treated as an address.
  if (given.isEmpty() || given.any { it.isWhitespace() }) return null
  if (given.contains(scheme)) return given
  if (!given.matches(host)) return null

  // Apart from localhost and IPv4 addresses, a host needs a top-level domain
  // of at least two characters, none of them digits.
  val host = given.substringBefore('/').substringBefore('?').substringBefore('#').substringBefore(':')
  // Example: "example.com:8080/x" gives host "example.com" and tld "com"; a host without a dot is
  // its own tld.
  val tld = host.substringAfterLast('.', host)
  val letters = host == "localhost" || host.matches(ipv4) || (tld.length >= 2 && tld.all { !it.isDigit() })
  return if (letters) "http://$given" else null
}

// An address as a person would read it: no scheme, no "www.", no trailing
// slash, percent-escapes decoded and "+" in the query shown as spaces.
fun readableAddress(address: String): String {
  val trimmed = address.trim()
  var readable =
    (if (trimmed.contains("://")) trimmed.substringAfter("://") else trimmed).removePrefix("www.").trimEnd('/')
  // Malformed escapes can make decoding throw; a failure leaves readable unchanged.
  val decoded = runCatching { readable.decodeURLPart() }.getOrNull()
  // Keep the raw text when decoding produced replacement characters.
  if (decoded != null && !decoded.contains('\uFFFD')) readable = decoded
  if (readable.contains('?')) {
    // Only the part after the first '?' changes: "a.com/b+c?q=x+y" becomes "a.com/b+c?q=x y".
    readable = readable.substringBefore('?') + "?" + readable.substringAfter('?').replace('+', ' ')
  }
  return readable
}
