/*
 * Builds an Offer from ten column values passed by position, with usedAt filling used_at.
 */
package com.alvitec.core.db

internal object OfferByTargetFactory : (Long, String, String, String, String, String, String, Long, Long, Long) -> Offer {
  /**
   * Argument order must match the Offer constructor, since the values are passed by position.
   */
  override fun invoke(
    id: Long,
    target: String,
    title: String,
    icon: String,
    action: String,
    aliases: String,
    origin: String,
    at: Long,
    usedAt: Long,
    uses: Long,
  ): Offer = Offer(id, target, title, icon, action, aliases, origin, at, usedAt, uses)
}
