package com.alvitec.core.browser

// The language a page declares, a sample of its text, and its blocks.
data class PageLanguage(val declared: String?, val sample: String, val blocks: List<String>)
