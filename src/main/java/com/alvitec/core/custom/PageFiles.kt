/*
 * The files of written pages in one folder: each page's HTML as <id>.html and its pictures under
 * <id>/, each picture as its bytes with its media type beside it. Names are URL-encoded, so an id
 * or picture key never reaches outside the folder.
 */
package com.alvitec.core.custom

import java.io.File
import java.net.URLEncoder

/** Written pages' HTML and pictures, kept in [dir]. */
class PageFiles(private val dir: File) {

    private fun name(part: String) = URLEncoder.encode(part, "UTF-8")

    private fun html(id: String) = File(dir, name(id) + ".html")

    private fun pictures(id: String) = File(dir, name(id))

    /** The page's HTML, or null when it has none. */
    fun read(id: String): String? = runCatching { html(id).readText() }.getOrNull()

    fun write(id: String, text: String) {
        dir.mkdirs()
        html(id).writeText(text)
    }

    /** Removes the page's HTML and pictures; true when nothing of it is left. */
    fun delete(id: String): Boolean = pictures(id).deleteRecursively() && (html(id).delete() || !html(id).exists())

    /** The picture stored under [key] for page [id], or null. */
    fun picture(id: String, key: String): PictureFile? = runCatching {
        val file = File(pictures(id), name(key))
        PictureFile().apply {
            type = File(pictures(id), name(key) + ".type").readText()
            bytes = file.readBytes()
        }
    }.getOrNull()

    fun putPicture(id: String, key: String, file: PictureFile) {
        val folder = pictures(id).apply { mkdirs() }
        File(folder, name(key)).writeBytes(file.bytes)
        File(folder, name(key) + ".type").writeText(file.type)
    }
}
