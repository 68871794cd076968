package com.alvitec.app.system

// Bundles the system settings with two flags in one emission.
private val SystemSettingsTriple = {
    a: SystemSettings,
    b: Boolean,
    c: Boolean
->
    Triple(a, b, c)
}
