/*
 * The three video services whose posts can be saved.
 */
package com.alvitec.core.browser

/** A video service that [VideoPages] recognizes. */
enum class VideoSite { TikTok, Instagram, X }
