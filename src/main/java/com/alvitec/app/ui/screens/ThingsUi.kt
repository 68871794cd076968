package com.alvitec.app.ui.screens

/**
 * Everything the About-things screen shows for one page, passed in as parameters.
 */
data class ThingsUi(
    val title: String, val site: String?, val domain: String,
    val address: String = "",
    val pathFrom: Int = 0,
    val shield: ShieldUi? = null, val pill: PillUi? = null,
    val sources: List<WrittenSource> = emptyList(),
    val canForward: Boolean = false, val textSize: Int, val textSizes: List<Int> = TEXT_SIZES,
    val desktop: Boolean? = null,
    val video: Boolean = false,
    val turning: Boolean,
)
