/*
 * The kinds of form field the vault can fill. Slots decides a field's slot, Handles maps a slot
 * to the handle an item of a given kind offers for it, and the model is told the slot's name as
 * its guess for a field.
 */
package com.alvitec.core.vault

/**
 * What a form field asks for. [identity] marks the slots of a person's details, which tell a
 * sign-up or address form from a login form.
 */
enum class Slot(val identity: Boolean = false) {
    Username,
    Email,
    Password,
    NewPassword,
    Code,
    CardNumber,
    CardHolder,
    CardExpMonth,
    CardExpYear,
    CardExpiry,
    CardCode,
    GivenName(true),
    FamilyName(true),
    FullName(true),
    Phone(true),
    Address1(true),
    Address2(true),
    City(true),
    Region(true),
    PostalCode(true),
    Country(true),
    Company(true),
    IdentityFirstName(true),
    IdentityLastName(true),
    IdentityName(true),
    IdentityPhone(true),
    IdentityAddress1(true),
    IdentityAddress2(true),
    IdentityCity(true),
    IdentityState(true),
    IdentityPostalCode(true),
    IdentityCountry(true),
    IdentityCompany(true),
    Unknown,
}
