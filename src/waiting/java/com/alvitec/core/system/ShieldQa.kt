/*
 * The name a page's shield goes under on the QA timeline: the shield's kind in lower case, such as
 * "clear" or "failed", with no reason or site, so a record never carries what the check said.
 */
package com.alvitec.core.system

import com.alvitec.core.security.Shield

/** The shield's kind for QA records: "none", "checking", "clear", "failed" or "verified". */
fun Shield.qaName(): String = when (this) {
    Shield.None -> "none"
    Shield.Checking -> "checking"
    Shield.Clear -> "clear"
    is Shield.Failed -> "failed"
    Shield.Verified -> "verified"
}
