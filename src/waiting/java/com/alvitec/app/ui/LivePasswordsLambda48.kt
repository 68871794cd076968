/*
 * A no-argument callback that starts a coroutine in scope, with DocumentsOwn1 built from all the
 * lateinit fields as its body. Every field must be set before invoke is called. invoke returns at
 * once and does not wait for that work.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alvitec.app.browser.DocumentsOwn1
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LivePasswordsLambda48 : Function0<Unit> {
    lateinit var scope: CoroutineScope
    lateinit var vault: Vault
    lateinit var itemId: String
    lateinit var kind: Kind
    lateinit var map: SnapshotStateMap<String?, String?>
    lateinit var meta: ItemMeta
    lateinit var callback: Function1<Any?, Unit>
    lateinit var busy: MutableState<Boolean?>
    lateinit var message: MutableState<String?>
    lateinit var titles: Map<Kind?, String?>
    lateinit var items: List<ItemMeta?>
    lateinit var selected: MutableState<String?>
    lateinit var trash: List<Any?>

    override fun invoke() {
        // Each call builds a new DocumentsOwn1 and launches it, so repeated invokes start separate
        // coroutines that run concurrently.
        scope.launch(block = DocumentsOwn1(vault, itemId, kind, map, meta, callback, busy, message, titles, items, selected, trash, null))
    }
}
