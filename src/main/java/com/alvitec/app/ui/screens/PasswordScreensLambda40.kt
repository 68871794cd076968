/*
 * Calls f0 with f1 when invoked, identically for every classId; assign both lateinit fields first.
 */
package com.alvitec.app.ui.screens

class PasswordScreensLambda40(
    private val classId: Int,
) : Function0<Unit> {

    lateinit var f0: Function1<AfterImportRow, Unit>

    lateinit var f1: AfterImportRow

    override fun invoke() {
        when (classId) {
            0 -> f0(f1)
            else -> f0(f1)
        }
    }
}
