/*
 * Builds an Activity from four column values in constructor order.
 */
package com.alvitec.core.db

internal object ActivitySinceFactory : (Long, Long, String, String?) -> Activity {
  override fun invoke(id: Long, at: Long, said: String, picked: String?): Activity = Activity(id, at, said, picked)
}
