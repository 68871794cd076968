/*
 * Carries the organize screen's display state and defines value-style equality, hashing and text
 * over it.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.alvitec.core.vault.Review

class OrganizeState {
    @JvmField var line: ProcessLine? = null
    @JvmField var note: String? = null
    @JvmField var review: Review? = null
    @JvmField var apply: ApplyUi? = null
    lateinit var shown: SnapshotStateMap<*, *>
    lateinit var appIcons: Map<*, *>
    @JvmField var applying: Boolean = false

    constructor()

    /** A state with every field given, as LiveOrganize builds it. */
    constructor(
        line: ProcessLine?, note: String?, review: Review?, apply: ApplyUi?, shown: SnapshotStateMap<*, *>,
        appIcons: Map<*, *>, applying: Boolean,
    ) {
        this.line = line
        this.note = note
        this.review = review
        this.apply = apply
        this.shown = shown
        this.appIcons = appIcons
        this.applying = applying
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OrganizeState) {
            return false
        }
        // shown is compared by identity, so two states whose maps have the same entries but are
        // different instances are unequal. hashCode still hashes the map's content, which stays
        // consistent because identical instances hash alike.
        return line == other.line && note == other.note && review == other.review && apply == other.apply &&
                shown === other.shown && appIcons == other.appIcons && applying == other.applying
    }

    override fun hashCode(): Int {
        val hashCode = -896870331
        val hashCode2 = (hashCode + (line?.hashCode() ?: 0)) * 31
        val hashCode3 = (hashCode2 + (note?.hashCode() ?: 0)) * 31
        val hashCode4 = (hashCode3 + (review?.hashCode() ?: 0)) * 31
        return applying.hashCode() + ((appIcons.hashCode() + ((shown.hashCode() + ((hashCode4 + (apply?.hashCode() ?: 0)) * 31)) * 31)) * 31)
    }

    override fun toString(): String {
        // The title here is fixed text, not a field, and takes no part in equality.
        return "OrganizeState(title=Organize passwords, line=" + line + ", note=" + note + ", review=" + review + ", apply=" + apply + ", shown=" + shown + ", appIcons=" + appIcons + ", applying=" + applying + ")"
    }
}
