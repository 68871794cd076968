/*
 * Whether AlviTec serves the phone's passwords: as its autofill service (On), only as a
 * credential provider (Partial), or not at all (Off), as the system settings read it.
 */
package com.alvitec.app.vault.provider

/** AlviTec's standing as the phone's password provider. */
enum class ProviderState { On, Partial, Off }
