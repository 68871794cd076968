/*
 * Plans one proposed merge against the vault's items and the review's choices: the kept item, the
 * copies that go, and whether the merge must wait for the user to pick the password that stays.
 */
package com.alvitec.core.vault

/**
 * A merge worked out against the vault. [items] lists the kept item first; [password] is the id of
 * the item whose password stays, or null while [needsChoice].
 */
data class MergePlan(
    val merge: ProposedMerge,
    val items: List<ItemMeta>,
    val password: String?,
) {
    /** Whether the items hold different passwords and none has been picked. */
    val needsChoice: Boolean get() = password == null

    companion object {
        /**
         * Plans [merge], or null when its kept item is no longer in [metas]. Items with the same
         * password tag hold the same password; with two or more distinct passwords the one in
         * [choices] stays, else the merge needs a choice. For example, a kept item and a copy with
         * the same password plan to keep that password with no choice.
         */
        fun of(merge: ProposedMerge, choices: Choices, metas: Map<String, ItemMeta>): MergePlan? {
            val keep = metas[merge.keep] ?: return null
            val items = listOf(keep) + merge.drop.mapNotNull { metas[it] }
            val distinct = items.filter { it.passwordTag != null }.distinctBy { it.passwordTag }
            val chosen = choices.password[merge.key]?.takeIf { id -> items.any { it.id == id } }
            val password = when {
                distinct.size <= 1 -> distinct.firstOrNull()?.id ?: keep.id
                else -> chosen
            }
            return MergePlan(merge, items, password)
        }
    }
}
