/*
 * Pairs a package name with a label and compares chips by both strings, so equal chips also hash
 * alike.
 */
package com.alvitec.app.ui.screens

/** An app chip: the app's package name and its label. */
data class AppChipUi(val pkg: String, val name: String)
