package com.alvitec.app.system

import com.alvitec.core.browser.SearchProvider

// Search provider paired with the translation language tag.
private val SearchWordPair = { a: SearchProvider, w: String -> (a to w) }
