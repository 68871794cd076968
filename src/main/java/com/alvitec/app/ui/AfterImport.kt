/*
 * Holds the passwords file left behind by an import and whether to tidy it.
 */
package com.alvitec.app.ui

////
//// After importing plain passwords: the file that still holds them unprotected.
////

object AfterImport {

    /** A passwords file that holds every password unprotected. */
    data class ExportFile(val uri: String, val name: String, val place: String?, val deletable: Boolean) {
        /**
         * With a place set, the text names the place, as "In X · …"; otherwise it names the file.
         */
        val text: String
            get() = if (place != null) "In $place · holds every password unprotected" else "$name holds every password unprotected"
    }

    data class State(val file: ExportFile?, val tidy: Boolean)
}
