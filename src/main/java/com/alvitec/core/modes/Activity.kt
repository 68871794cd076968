/*
 * A closed set of activity kinds; being sealed lets a `when` over them be exhaustive, and only
 * MemoryPass carries data.
 */
package com.alvitec.core.modes

import kotlin.time.Duration

sealed interface Activity {
    data object TaskStart : Activity

    /**
     * sinceLast is nullable and mutable, so it may be unset or changed later.
     */
    data class MemoryPass(var sinceLast: Duration?) : Activity

    data object Organize : Activity

    data object Feedback : Activity

    data object CustomPage : Activity

    data object TaskTurn : Activity

    data object Intent : Activity

    data object PageAi : Activity

    data object Fill : Activity

    data object SecurityCheck : Activity
}
