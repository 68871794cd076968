/*
 * Holds the values shown for one password item, with data class equality and copy over all fifteen
 * properties.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineState

/**
 * Only title, site, web and fields lack defaults, so callers must always pass these four.
 */
data class PasswordItemState(
    var title: String,
    var site: String,
    var web: Boolean,
    var fields: ArrayList<Any>,
    var code: CodeUi? = null,
    var sites: ArrayList<Any> = ArrayList(),
    var group: String? = null,
    var tags: List<String> = emptyList(),
    var history: ArrayList<Any> = ArrayList(),
    var line: LineState? = null,
    var yours: Boolean? = false,
    var icon: String? = null,
    var created: String? = null,
    var passwordChanged: String? = null,
    var login: Boolean = false,
)
