/*
 * The app's version and the phone's model and Android release, as feedback and crash reports
 * carry them. The app start fills it once from the package manager and Build.
 */
package com.alvitec.core.system

/** This build's version name and code, the phone model and the Android release. */
data class AppInfo(
    val version: String,
    val versionCode: Int,
    val deviceModel: String,
    val androidVersion: String,
)
