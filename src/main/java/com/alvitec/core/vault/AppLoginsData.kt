/*
 * The wire format of the app-logins question the relay answers: which saved logins belong to an
 * Android app. The model sees each login under a position id ("i1", "i2"...) and answers with the
 * ids it links to the app.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** The question: the [app] and the saved [logins] it may use. */
@Serializable
data class AppLoginsData(
    val app: VaultApp,
    val logins: List<AppLogin>,
)

/** One saved login as the model sees it: its position id, title, web sites and service. */
@Serializable
class AppLogin {
    var id: String = ""
    var title: String = ""
    var sites: List<String> = emptyList()
    var service: String? = null
}

/** The answer: the position ids of the logins the app uses. */
@Serializable
data class AppLoginsOutput(
    val logins: List<String> = emptyList(),
)
