/*
 * Where a one-time code held by Codes came from: a text message, read through the SMS consent
 * prompt or the inbox, or another app's notification.
 */
package com.alvitec.core.vault

/** The channel a received code arrived through. */
enum class CodeSource {
    Sms,
    Notification,
}
