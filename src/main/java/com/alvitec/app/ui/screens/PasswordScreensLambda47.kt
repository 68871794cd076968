/*
 * Passes f1 to f0 when invoked, for any classId; both lateinit fields must be set before the call.
 */
package com.alvitec.app.ui.screens

class PasswordScreensLambda47(
    private val classId: Int,
) : Function0<Unit> {

    lateinit var f0: Function1<FieldUi, Unit>

    lateinit var f1: FieldUi

    override fun invoke() {
        when (classId) {
            0 -> f0(f1)
            else -> f0(f1)
        }
    }
}
