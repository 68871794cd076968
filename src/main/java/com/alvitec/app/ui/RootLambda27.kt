/*
 * A one-argument navigation callback. classId 0 sets the third component of the navigator state to
 * true and then opens a vault entry, 1 goes to the given screen, and any other id passes the
 * string straight to setPasswords.
 */
package com.alvitec.app.ui

import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.vault.Kind

class RootLambda27(
    private val classId: Int,
) : Function1<Any?, Any?> {
    lateinit var navigator: Navigator

    public override fun invoke(p0: Any?): Any? {
        when(classId) {
            0 -> {
                val s = p0 as String
                val current = navigator.state
                navigator.state = current.copy(current.component1(), current.component2(), true)
                // Examples of the mapping: "new:identity" becomes "edit:identity:", "abc" becomes
                // "item:abc", and "edit:42" passes through unchanged.
                val arg = if (s == "new:identity") {
                    // initializes Kind's companion
                    Kind
                    "edit:identity:"
                } else if (!s.startsWith("edit:")) {
                    "item:$s"
                } else {
                    s
                }
                navigator.setPasswords(arg)
                return Unit
            }
            1 -> {
                val screen = p0 as Screen
                navigator.go(At(screen, null))
                return Unit
            }
            else -> {
                val passwords = p0 as String
                navigator.setPasswords(passwords)
                return Unit
            }
        }
    }
}
