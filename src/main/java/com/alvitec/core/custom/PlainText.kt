/*
 * A written page's HTML as plain text, for the model's item_detail and for answers drawn from a
 * page: tags dropped, block ends as line breaks, entities decoded.
 */
package com.alvitec.core.custom

import android.text.Html

/** This HTML as plain text. */
fun String.plainText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT).toString().trim()

/** [html] as plain text. */
@JvmName("plainTextOf")
fun plainText(html: String): String = html.plainText()
