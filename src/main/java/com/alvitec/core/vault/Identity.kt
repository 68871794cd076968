/*
 * A person's details as a vault identity holds them, with the same keys as a Bitwarden identity,
 * so an export reads straight into it. Empty strings stand for missing details.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** The details of one identity: name, contact, address and documents. */
@Serializable
data class Identity(
    var title: String = "",
    var firstName: String = "",
    var middleName: String = "",
    var lastName: String = "",
    var address1: String = "",
    var address2: String = "",
    var address3: String = "",
    var city: String = "",
    var state: String = "",
    var postalCode: String = "",
    var country: String = "",
    var company: String = "",
    var email: String = "",
    var phone: String = "",
    var ssn: String = "",
    var username: String = "",
    var passportNumber: String = "",
    var licenseNumber: String = "",
) {
    /** The full name: first, middle and last name, skipping the blank ones. */
    val name: String
        get() = listOf(firstName, middleName, lastName).filter(String::isNotBlank).joinToString(" ")
}
