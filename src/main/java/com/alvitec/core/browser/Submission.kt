package com.alvitec.core.browser

// A form submission the page reported: the frame and URL it came from, the
// username if there is one, the passwords, and whether a new password is set.
data class Submission(
  val frame: String,
  val url: String,
  val username: String?,
  val passwords: List<String>,
  val newPassword: Boolean,
)
