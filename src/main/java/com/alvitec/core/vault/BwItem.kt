/*
 * Holds one vault item as a kotlinx.serialization record, with dates kept as raw strings and
 * sections such as login and card held in their own types.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so keys missing from the input decode as null,
 * and each property is a var, so a decoded item can be changed in place.
 */
@Serializable
data class BwItem(
	var id: String? = null,
	var folderId: String? = null,
	var type: Int? = null,
	var name: String? = null,
	var notes: String? = null,
	var favorite: Boolean? = null,
	var reprompt: Int? = null,
	var fields: List<BwField>? = null,
	var login: BwLogin? = null,
	var passwordRevisionDate: String? = null,
	var secureNote: BwNoteType? = null,
	var card: BwCard? = null,
	var identity: Identity? = null,
	var sshKey: BwSshKey? = null,
	var passwordHistory: List<BwOldPassword>? = null,
	var creationDate: String? = null,
	var revisionDate: String? = null,
	var deletedDate: String? = null,
	var alvitec: BwExtra? = null
)
