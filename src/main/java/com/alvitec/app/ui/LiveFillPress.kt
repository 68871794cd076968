/*
 * What a row of the long-press menu does: save the pressed video or image, open the image or the
 * link in a new tab, share it or copy it. Whatever the row, the press sheet closes afterwards.
 */
package com.alvitec.app.ui

import android.content.Context
import android.content.Intent
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PagePress
import com.alvitec.app.vault.VaultClipboard
import com.alvitec.core.browser.Tab

/**
 * Runs the menu row [id] of [press] in [tab]. A video without a file of its own is saved through
 * the video service that knows the page; new tabs keep the tab's privacy.
 */
internal fun onPressItem(wiring: Wiring, press: PagePress, tab: Tab, id: String, context: Context) {
    val image = press.image
    val link = press.link
    when (id) {
        "video" -> press.saveVideo?.invoke() ?: wiring.videos.start(tab, silent = false)
        "image" -> press.saveImage?.invoke()
        "image-open" -> image?.let { wiring.shell.open(it, tab.private) }
        "image-share" -> image?.let { share(context, it) }
        "image-copy" -> image?.let { VaultClipboard.copy(context, it, it, false) }
        "link-open" -> link?.let { wiring.shell.open(it, tab.private) }
        "link-copy" -> link?.let { VaultClipboard.copy(context, it, it, false) }
        "link-share" -> link?.let { share(context, it) }
    }
    wiring.prompts.unpress()
}

/** Offers [url] to an app the user picks. */
private fun share(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
