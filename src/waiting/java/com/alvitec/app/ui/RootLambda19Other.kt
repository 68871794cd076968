/*
 * A body of RootLambda19 (id 9) that stands for another version of a job the app runs elsewhere:
 * acting on a tapped code row through a delegate of QaQueueDb that no file of the first commit
 * holds. The passwords list copies a tapped code through liveCodes' action instead, and nothing
 * creates this id, so this file stays out of the build.
 */
package com.alvitec.app.ui

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.ui.screens.CodeRowUi

/** The body for id 9, over RootLambda19's captured value and argument. */
@Suppress("UNCHECKED_CAST")
internal fun rootLambda19Other(first: Any?, p1: Any?): Any? = when (9) {
        9 -> {
            val db = first as QaQueueDb?
            val row = p1 as CodeRowUi
            // A null db skips the call; otherwise the delegate receives only the row id.
            db?.let { (it.dbDelegate as (String) -> Any?)(row.id) }
            Unit
        }
        else -> null
}
