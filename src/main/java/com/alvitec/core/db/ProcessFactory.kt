/*
 * Builds a Process from columns arriving as id, kind, told, work, created, updated, reordering
 * them for the constructor.
 */
package com.alvitec.core.db

import kotlin.jvm.functions.Function6

public object ProcessFactory :
  Function6<String, String, String, String?, Long, Long, Process> {
  override fun invoke(
    id: String,
    kind: String,
    told: String,
    work: String?,
    created: Long,
    updated: Long
  ): Process = Process(created, updated, id, kind, told, work)
}
