/*
 * Maps ten column values into an Offer, the same way the per-target factory does.
 */
package com.alvitec.core.db

internal object OffersFactory : (Long, String, String, String, String, String, String, Long, Long, Long) -> Offer {
  /**
   * Parameter order follows the offer table's selected columns, with usedAt going into used_at.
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
