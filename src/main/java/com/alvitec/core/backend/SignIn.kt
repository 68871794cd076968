/*
 * The outcome of a device sign-in; the sign-in page matches it by ordinal, so the order stays.
 */
package com.alvitec.core.backend

/** Ok saved a credential, Rejected means the code was refused, Unreachable any other failure. */
enum class SignIn {
    Ok,
    Rejected,
    Unreachable,
}
