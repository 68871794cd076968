/*
 * Immutable row model for a page entry with value semantics. equals compares all nine fields,
 * hashCode folds them in declaration order with the factor 31, and toString lists them by name.
 */
package com.alvitec.app.ui.screens

class PageRowUi(
    @JvmField val title: String,
    @JvmField val site: String?,
    @JvmField val second: String?,
    @JvmField val secondIcons: List<*>,
    @JvmField val live: Boolean,
    @JvmField val turning: Boolean,
    @JvmField val word: String?,
    @JvmField val progress: Float?,
    @JvmField val private_: Boolean,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PageRowUi) {
            return false
        }
        // progress is compared with ==, which for a Float? follows IEEE rules. A NaN progress
        // therefore makes two otherwise equal rows unequal unless they are the same instance.
        return title == other.title && site == other.site && second == other.second && secondIcons == other.secondIcons && live == other.live && turning == other.turning && word == other.word && progress == other.progress && private_ == other.private_
    }

    override fun hashCode(): Int {
        val hashCode = title.hashCode() * 31
        val hashCode2 = (hashCode + (site?.hashCode() ?: 0)) * 31
        val hashCode3 = (hashCode2 + (second?.hashCode() ?: 0)) * 31
        // Booleans add their hashCode and null optional fields add zero, so a row whose optional
        // fields are all null still hashes from title, secondIcons and the flags.
        val m = (((secondIcons.hashCode() + hashCode3) * 31 + live.hashCode()) * 31 + turning.hashCode()) * 31
        val hashCode4 = (m + (word?.hashCode() ?: 0)) * 31
        return private_.hashCode() + ((hashCode4 + (progress?.hashCode() ?: 0)) * 31)
    }

    override fun toString(): String {
        val sb = StringBuilder("PageRowUi(title=")
        sb.append(title)
        sb.append(", site=")
        sb.append(site)
        sb.append(", second=")
        sb.append(second)
        sb.append(", secondIcons=")
        sb.append(secondIcons)
        sb.append(", live=")
        sb.append(live)
        sb.append(", turning=")
        sb.append(turning)
        sb.append(", word=")
        sb.append(word)
        sb.append(", progress=")
        sb.append(progress)
        // The label reads private, while the field is named private_.
        sb.append(", private=")
        sb.append(private_)
        sb.append(")")
        return sb.toString()
    }
}
