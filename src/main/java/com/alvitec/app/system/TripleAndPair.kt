package com.alvitec.app.system

// Pairs the system settings triple with the developer flags.
private val TripleAndPair = {
    a: Triple<SystemSettings, Boolean, Boolean>,
    b: Pair<Boolean, Boolean>
->
    (a to b)
}
