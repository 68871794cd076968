/*
 * The header of a backup file (backup.json): the backup format's version, the app version that
 * wrote it and when.
 */
package com.alvitec.core.system

import kotlinx.serialization.Serializable

/** Backup format [version], the [appVersion] that wrote it, and [at] (epoch milliseconds). */
@Serializable
data class BackupInfo(
    val version: Int,
    val appVersion: String,
    val at: Long,
)
