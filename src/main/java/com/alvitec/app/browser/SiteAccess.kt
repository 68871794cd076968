/*
 * What a site may ask to use on the phone, with the word the permission question shows and the
 * Android permissions behind each.
 */
package com.alvitec.app.browser

import android.Manifest

/** A device capability a page can ask for. */
enum class SiteAccess(val label: String, val android: List<String>) {
    Location("location", listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)),
    Camera("camera", listOf(Manifest.permission.CAMERA)),
    Microphone("microphone", listOf(Manifest.permission.RECORD_AUDIO)),
}
