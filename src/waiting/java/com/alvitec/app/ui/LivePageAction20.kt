/*
 * Opens the shell sheet without expanding it; both classId cases do the same and need non-null
 * parts.
 */
package com.alvitec.app.ui

class LivePageAction20 private constructor(var parts: ShellParts?, val classId: Int) : () -> Unit {
  constructor(parts: ShellParts) : this(parts, 0)
  constructor() : this(null, 1)

  override fun invoke() {
    when (classId) {
      0 -> parts!!.sheet.open(expand = false)
      else -> parts!!.sheet.open(expand = false)
    }
  }
}
