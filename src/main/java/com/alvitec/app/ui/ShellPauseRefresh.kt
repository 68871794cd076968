/*
 * Holds an optional coroutine Job in a mutable field, null until assigned.
 */
package com.alvitec.app.ui

class ShellPauseRefresh {
    var refresh: kotlinx.coroutines.Job? = null
}
