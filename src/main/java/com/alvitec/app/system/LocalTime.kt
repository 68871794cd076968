/*
 * The Kotlin calls of the phone's local time: localNow and localStamp as top-level functions,
 * handing on to the statics of LocalTimeKt.
 */
@file:JvmName("LocalTime")

package com.alvitec.app.system

/** Now, as a long English reading with the zone id. */
fun localNow(): String = LocalTimeKt.localNow()

/** [millis] since the epoch as a year-month-day hour:minute stamp in the phone's zone. */
fun localStamp(millis: Long): String = LocalTimeKt.localStamp(millis)
