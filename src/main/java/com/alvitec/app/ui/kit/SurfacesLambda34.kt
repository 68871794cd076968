package com.alvitec.app.ui.kit

// Records a dismiss that happened outside the dialog, then runs both callbacks.
internal fun outsideDismissAction(
    record: (String, String) -> Unit,
    label: String,
    onFirst: () -> Unit,
    onSecond: () -> Unit
): () -> Unit = {
    record("(outside \u201c$label\u201d)", "dismiss")
    onFirst()
    onSecond()
}
