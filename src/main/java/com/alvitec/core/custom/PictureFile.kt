/*
 * A picture as stored beside a written page or fetched for it: its media type and its bytes.
 */
package com.alvitec.core.custom

/** A picture's media [type], such as "image/png", and its [bytes]. */
class PictureFile {
    lateinit var type: String
    lateinit var bytes: ByteArray
}
