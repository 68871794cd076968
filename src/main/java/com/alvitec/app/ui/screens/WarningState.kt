/*
 * Holds a warning's title, body, reasons and whether it is expanded.
 */
package com.alvitec.app.ui.screens

/**
 * A warning for a dangerous page that states its [reasons].
 */
data class WarningState(val title: String, val body: String, val reasons: List<String>, val expanded: Boolean) {
    /**
     * Callers that leave out the title get the fixed default one.
     */
    constructor(body: String, reasons: List<String>, expanded: Boolean) :
        this("Dangerous page", body, reasons, expanded)
}
