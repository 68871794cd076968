package com.alvitec.app.ui.screens

/** One row offered after an import, with its action button. */
data class AfterImportRow(
    val id: String = "tidy",
    val icon: String = "auto_awesome",
    val title: String = "Tidy up",
    val meta: String = "AlviTec can look for duplicates and clearer names",
    val button: String = "Tidy up",
    val danger: Boolean = false,
)
