/*
 * A browser named in the autofill lists, which InUseComparator 6 orders by name.
 */
package com.alvitec.app.vault.provider

/** A browser the autofill service knows by [name]. */
class BrowserFill(val name: String)
