/*
 * Composable function objects that capture their inputs and draw them when invoked: a
 * size-bounded, padded tooltip body that supplies color and text style to its content, a small
 * progress indicator, and a horizontal divider. Each one only stores values and does all drawing
 * in invoke.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.PlainTooltipContentPadding
import androidx.compose.material3.tokens.PlainTooltipTokens
import androidx.compose.material3.value
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 提示气泡内容：限定尺寸并加内边距，再提供内容颜色与文字样式 */
private class SlotContent(
    private val maxWidth: Dp,
    private val textColor: Color,
    private val content: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // sizeIn comes before padding, so the 40 by 24 dp minimum and the maxWidth bound apply to
        // the padded box; for example, very small content still yields a box at least 40 dp wide.
        Box(modifier = Modifier.sizeIn(minWidth = 40.dp, minHeight = 24.dp, maxWidth = maxWidth).padding(PlainTooltipContentPadding)) {
            // Providing these locals lets content pick up the color and style without having them
            // passed in.
            CompositionLocalProvider(
                LocalContentColor provides textColor, LocalTextStyle provides PlainTooltipTokens.SupportingTextFont.value,
            ) { content() }
        }
    }
}

private class MiniProgressSlot(
    private val progress: Float,
    private val modifier: Modifier,
    private val color: Color,
) : @Composable () -> Unit {
    @Composable override fun invoke() = MiniProgress(progress, modifier, color)
}

private class DividerSlot(
    private val modifier: Modifier,
    private val thickness: Dp,
    private val color: Color,
) : @Composable () -> Unit {
    @Composable override fun invoke() = HorizontalDivider(modifier = modifier, thickness = thickness, color = color)
}
