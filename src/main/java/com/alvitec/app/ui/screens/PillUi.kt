/*
 * Mutable holder of to and from strings, translated and always flags, and languages.
 */
package com.alvitec.app.ui.screens

public data class PillUi(
  public var to: String,
  public var from: String,
  public var translated: Boolean,
  public var always: Boolean?,
  public var languages: ArrayList<String>,
)
