/*
 * Turns one edited input into a whole updated field. It copies field with a single property
 * replaced and hands the copy to onUpdate, leaving field itself unchanged.
 */
package com.alvitec.app.ui.screens

// 커스텀 필드 편집 콜백: classId 에 따라 이름, 값, 비밀 여부 중 하나만 바꾼 사본을 onUpdate 로 넘긴다.
class PasswordEditScreenLambda9(
    val classId: Int,
) : Function1<Any?, Any?> {
    // 바뀐 필드를 받는 콜백.
    var onUpdate: Function1<CustomFieldUi, Unit>? = null
    // 바꾸기 전 필드.
    var field: CustomFieldUi? = null
    /**
     * onUpdate and field must both be set, or !! throws. p1 must be a String for classIds 0 and 1
     * and a Boolean otherwise. For example, a field named PIN with classId 0 and input Code yields
     * a copy named Code.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val name = p1 as String
                val onUpdate = this.onUpdate
                val field = this.field
                onUpdate!!(field!!.copy(name = name))
                return Unit
            }
            1 -> {
                val value = p1 as String
                val onUpdate = this.onUpdate
                val field = this.field
                onUpdate!!(field!!.copy(value = value))
                return Unit
            }
            else -> {
                val hidden = p1 as Boolean
                val onUpdate = this.onUpdate
                val field = this.field
                onUpdate!!(field!!.copy(hidden = hidden))
                return Unit
            }
        }
    }
}
