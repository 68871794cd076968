/*
 * The password list's after-import rows over the wiring's after-import store (its `state`): a
 * row's dismissal. The file row's action is VaultLambda9's kind 7.
 */
package com.alvitec.app.ui

import com.alvitec.app.Stores

/** Puts away the after-import row [key]: "file" forgets the file, any other the tidy offer. */
internal fun Stores.dismiss(key: String) =
    save(if (key == "file") state.value.copy(file = null) else state.value.copy(tidy = false))
