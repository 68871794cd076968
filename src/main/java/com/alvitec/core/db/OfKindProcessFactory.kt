/*
 * Turns the six process columns, received in query order, into a Process, moving created and
 * updated to the front as the constructor expects.
 */
package com.alvitec.core.db

import kotlin.jvm.functions.Function6

public object OfKindProcessFactory :
  Function6<String, String, String, String?, Long, Long, Process> {
  /**
   * Example: the row ("a", "k", "t", null, 10, 20) becomes a Process with created 10 and updated
   * 20.
   */
  override fun invoke(
    id: String,
    kind: String,
    told: String,
    work: String?,
    created: Long,
    updated: Long
  ): Process = Process(created, updated, id, kind, told, work)
}
